/*
 * Loads real pages from a local stub HTTP server through the app and checks what reaches each
 * page: text, linked styles, image bytes, history, typed URLs, form submissions, redirects, meta
 * refresh, downloads and refused requests. One server and one app serve all tests; each test
 * starts a load with startUrl, a key press or submitRequest, then polls with shown() until that
 * URL is in front and its window is not busy. The stub's echo page lists the method and the fields
 * it got, and text() joins a page's text runs with '|' so a whole submission is one string to
 * compare.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

/** Browsing: page loads over HTTP through AppConfig, the loader, HtmlRenderer and the sink; forms. */
public class BrowseTest {
    private static StubServer server;
    private static String base;
    private static AppConfig app;

    @BeforeClass
    public static void up() throws Exception {
        // Port 0 takes any free port; base is built from the one the server got.
        server = new StubServer(0, new File("stubs/www"));
        server.start();
        base = "http://127.0.0.1:" + server.port() + "/";
        Emulator.startProgram();
        app = AppConfig.current();
    }

    @AfterClass
    public static void down() {
        server.stop();
        // the browser windows go, the home page comes back in front
        for (int i = app.stack.size() - 1; i > 0; i--) {
            final PageWindow window = (PageWindow) app.stack.elementAt(i);
            if (window.host == null) {
                window.dispose();
            }
        }
        app.setState((byte) 1);
    }

    private static String text(final Widget page) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; page.charPool != null && i < page.charPool.size(); i++) {
            // Each text run ends with '|', so the echo page's "method=GET" and each field become
            // one '|'-separated string.
            sb.append((char[]) page.charPool.elementAt(i)).append('|');
        }
        return sb.toString();
    }

    /** The page shown in front once its load is over. */
    private static Widget shown(final String url) throws Exception {
        // Up to 200 × 25 ms = 5 s; a page with the right URL still counts as not shown while its
        // window is busy.
        for (int i = 0; i < 200; i++) {
            final Widget page = app.currentPage();
            if (page != null && url.equals(page.url) && !app.getWindow().isBusy()) {
                return page;
            }
            Thread.sleep(25);
        }
        fail("not shown: " + url + ", shown: " + (app.currentPage() == null ? null : app.currentPage().url));
        return null;
    }

    private static Widget load(final String url) throws Exception {
        app.startUrl(url, 1);
        return shown(url);
    }

    /** Moves the focus down (the device's down key) to the n-th next control of that record type. */
    private static void focus(final Widget page, final int type, int n) {
        // Up to 40 down presses; n counts only controls whose record type byte matches, so n = 2
        // stops on the second one.
        for (int i = 0; i < 40; i++) {
            app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
            final byte[] bs = page.getCurrentBytes();
            if (bs != null && bs[0] == type && --n == 0) {
                return;
            }
        }
        fail("no control of type " + type);
    }

    private static void fire() {
        app.keyPressed(app.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
    }

    private static boolean hasColor(final Widget page, final int rgb) {
        // Walks the style entries until get returns null and matches a colour unit in slot 0.
        for (int i = 0; page.styles.get(i) != null; i++) {
            if (page.styles.get(i).unitOf(0) == Attributes.COLOR && page.styles.get(i).get(0) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pageLoadsWithStyleAndImageThenLinkBackAndForward() throws Exception {
        final Widget home = load(base + "index.html");
        assertEquals("Stub home", home.getTitle());
        assertTrue(text(home), text(home).indexOf("A page served by the stub server.") != -1);
        // style.css (a linked sheet) colours the link
        assertTrue(hasColor(home, 0xC00000));
        // the image's bytes land in the page
        final byte[] dot = java.nio.file.Files.readAllBytes(new File("stubs/www/dot.png").toPath());
        boolean stored = false;
        // Images load after the page, so this polls up to 100 × 20 ms for the file's exact bytes
        // among the page values.
        for (int i = 0; i < 100 && !stored; i++) {
            for (int k = 0; k < home.values.size(); k++) {
                stored |= java.util.Arrays.equals(dot, (byte[]) home.values.elementAt(k));
            }
            Thread.sleep(20);
        }
        assertTrue(stored);
        focus(home, 14, 2);
        fire();
        final Widget form = shown(base + "form.html");
        assertEquals("Forms", form.getTitle());
        // State 12 goes back in history and 11 forward.
        app.setState((byte) 12);
        assertSame(home, app.currentPage());
        app.setState((byte) 11);
        assertSame(form, app.currentPage());
        // no page ahead: forward stays
        app.setState((byte) 11);
        assertSame(form, app.currentPage());
    }

    @Test
    public void imagesOfAPageWithASecureBaseComeFromThatBase() throws Exception {
        final Widget page = load(base + "base.html");
        // The image's address is resolved against the page's https base, not the http address it
        // was loaded from.
        assertEquals("https://127.0.0.1/pics/dot.png", IoUtils.bytesToString((byte[]) page.keys.elementAt(0)));
    }

    @Test
    public void typedUrlOpensItsPage() throws Exception {
        // State 5 shows a text box for the address; selecting in it returns the display to the
        // canvas and opens the page.
        app.setState((byte) 5);
        Emulator.settle();
        final javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) app.display.getCurrent();
        box.setString(base + "form.html");
        app.commandAction(app.selectCommand, box);
        Emulator.settle();
        assertSame(app, app.display.getCurrent());
        assertEquals("Forms", shown(base + "form.html").getTitle());
    }

    @Test
    public void getFormSendsTextCheckboxRadioAndSelect() throws Exception {
        final Widget form = load(base + "form.html");
        focus(form, 7, 1);
        // The space and the '&' come back percent-encoded in the query, as %20 and %26.
        app.getWindow().setText("a b&c");
        focus(form, 4, 1);
        fire();
        focus(form, 5, 2);
        fire();
        focus(form, 13, 1);
        fire();
        // The expected URL shows which controls were sent: the checkbox as "on", the second
        // radio's value and the select's "2".
        final Widget echo = shown(base + "echo?q=a%20b%26c&c=on&r=b&s=2");
        assertEquals("method=GET|q=a b&c|c=on|r=b|s=2|", text(echo));
    }

    @Test
    public void postFormSendsUrlencodedBody() throws Exception {
        final Widget form = load(base + "form.html");
        // The second text field belongs to the POST form; its '=' and space go in the body and
        // come back decoded.
        focus(form, 7, 2);
        app.getWindow().setText("x=1 y");
        focus(form, 13, 1);
        fire();
        assertEquals("method=POST|q=x=1 y|", text(shown(base + "echo")));
    }

    @Test
    public void fileFieldPicksAFileAndMultipartUploadsIt() throws Exception {
        final File file = new File(Emulator.files(), "root1/up.txt");
        final FileOutputStream out = new FileOutputStream(file);
        out.write("hello upload".getBytes("UTF-8"));
        out.close();
        final Widget form = load(base + "form.html");
        final PageWindow window = app.getWindow();
        focus(form, 6, 1);
        fire();
        // the file screen opens as a picker over the form
        assertTrue(app.getWindow().host instanceof FileBrowser);
        assertSame(window, app.getWindow().parentWindow);
        app.closeScreen();
        assertSame(window, app.getWindow());
        // what the picker writes into the field
        window.setText("/root1/up.txt");
        focus(form, 13, 1);
        fire();
        // a path the page itself gives (hidden field, file field's value) is sent as text, not as the file
        assertEquals("method=POST|d=/root1/up.txt|f=[file up.txt, 12 bytes] hello upload|g=|", text(shown(base + "echo")));
    }

    @Test
    public void redirectsAreFollowedAndAPostTurnsIntoAGet() throws Exception {
        app.startUrl(base + "redirect?to=/index.html", 1);
        assertEquals("Stub home", shown(base + "index.html").getTitle());
        // A 303 answer to this POST makes the next request a GET of the redirect target, so only
        // k=v arrives and the posted a=b is gone.
        app.submitRequest(RequestBuilder.buildForm(base + "redirect?status=303&to=echo%3Fk%3Dv", 1, 0, null,
                null, 0, 0, new String[] { "a" }, new String[] { "b" }, null, null, null),
                RequestBuilder.buildTarget(app.getWindow(), 1, app.currentPage()));
        assertEquals("method=GET|k=v|", text(shown(base + "echo?k=v")));
    }

    @Test
    public void metaRefreshReplacesThePage() throws Exception {
        final Widget before = load(base + "form.html");
        app.startUrl(base + "refresh.html", 1);
        shown(base + "index.html");
        // Going back lands on form.html: the refresh page did not stay in the history.
        app.setState((byte) 12);
        assertSame(before, app.currentPage());
    }

    @Test
    public void otherContentGoesToTheSaveDialogAndFailuresShowNothingNew() throws Exception {
        final Widget page = load(base + "index.html");
        focus(page, 14, 3);
        fire();
        // The third link gives content that is not a page, so the save dialog opens with the file
        // name among its values.
        final Widget dialog = shown("ext:dwsave");
        assertTrue(java.util.Arrays.asList(dialog.interpreter.getValues()[1]).contains("file.bin"));
        app.closeScreen();
        assertSame(page, app.currentPage());
        // a 404 leaves the page shown
        app.startUrl(base + "missing.html", 1);
        // Waits without a limit for the failed load to end.
        while (app.getWindow().isBusy()) {
            Thread.sleep(20);
        }
        assertSame(page, app.currentPage());
        // ad and proxy requests are refused: no setting enables them
        final Sink sink = new Sink(base);
        final HtmlRenderer renderer = new HtmlRenderer(page, null, new Loader(), sink);
        // A proxy request built by TaskHandler is refused by the sink.
        assertFalse(sink.request(TaskHandler.buildProxy(new String[] { base, "x" }), renderer, false));
    }
}
