/*
 * Tests drive the application shell through AppConfig's key and URL entry points and check which
 * window, popup menu or screen host ends up in front. Each test starts from a freshly started
 * emulated program with the menu canvas reloaded and all windows closed, and tearDown closes
 * windows again so one test's windows don't carry into the next. browseWindow supplies a plain
 * page to act on, and appMenu reads AppConfig's private menus by reflection to check whether they
 * are open. The refresh test uses a local StubServer and polls with loaded until the page arrives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.StubServer;

/** The main screen: keys and soft keys in, menus and screen actions out. */
public class ShellTest {
    private AppConfig app;

    /**
     * The config is read after the program starts and windows are closed last, so each test begins
     * from what closeWindows leaves behind.
     */
    @Before
    public void setUp() throws Exception {
        Emulator.startProgram();
        this.app = AppConfig.current();
        MenuCanvas.reload();
        closeWindows();
    }

    @After
    public void tearDown() {
        closeWindows();
    }

    private void closeWindows() {
        Emulator.closeWindows();
    }

    /** a browsing window showing a plain page (no screen owns it) */
    private PageWindow browseWindow() {
        // The page is laid out before showWidget puts it in front, so getSelectedResolved returns
        // it right after; digitKeysRunTheirShortcutActions depends on this to have a first page to
        // go back to.
        PageWindow window = this.app.createPage((byte) 1);
        Widget page = Widget.createDefault();
        PageWindow.applyLayout(page);
        window.showWidget(page);
        return window;
    }

    private MenuView appMenu(final String name) throws Exception {
        // A renamed field fails the test with NoSuchFieldException, and the cast expects the field
        // to hold a MenuView.
        Field field = AppConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MenuView) field.get(this.app);
    }

    @Test
    public void homeLeftKeyOpensStoreMenuRightKeyClosesThenOpensMainMenu() throws Exception {
        PageWindow home = this.app.getWindow();
        assertTrue(home.host instanceof AppStore);
        assertEquals("#653", home.getSelectedResolved().getTitle());
        // The test uses -6 as the left soft key and -7 as the right, as its name pairs them; while
        // the options popup is open (active 1) the right key carries menuKey.
        this.app.keyPressed(-6);
        assertSame(home.host.optionsMenu, home.activePopup);
        assertEquals(1, home.activePopup.active);
        assertSame(this.app.menuKey, home.getEffectiveRightCommand());
        // The first right key only closes the popup and restores defaultCommand, and the next
        // right key opens mainMenu, so the order of these two presses matters.
        this.app.keyPressed(-7);
        assertEquals(0, home.activePopup.active);
        assertSame(this.app.defaultCommand, home.getEffectiveRightCommand());
        this.app.keyPressed(-7);
        assertEquals(1, appMenu("mainMenu").active);
        this.app.keyPressed(-7);
        assertEquals(0, appMenu("mainMenu").active);
    }

    @Test
    public void mainMenuItemReachesItsScreen() throws Exception {
        PageWindow window = browseWindow();
        assertSame(this.app.mainCommand, window.getEffectiveLeftCommand());
        this.app.keyPressed(-6);
        MenuView menu = appMenu("mainMenu");
        assertEquals(1, menu.active);
        // 5th item: bookmarks (action 4)
        this.app.keyPressed('5');
        assertEquals(0, menu.active);
        assertTrue(this.app.getWindow().host instanceof FavorPage);
        // the right key of the bookmarks closes the screen
        this.app.setState((byte) 21);
        // Closing the bookmarks screen brings back the same browse window, so opening the screen
        // stacked a window on top rather than replacing it.
        assertSame(window, this.app.getWindow());
    }

    @Test
    public void homePageKeepsItsOwnWindow() {
        this.app.showUrl("ext:dws");
        this.app.showUrl(AppConfig.HOME_URL);
        this.app.showUrl(AppConfig.HOME_URL);
        this.app.showUrl("ext:dws");
        // Only the final host is checked: after the home page is shown twice, the last ext:dws
        // still puts a DownloadScreen in front.
        assertTrue(this.app.getWindow().host instanceof DownloadScreen);
    }

    @Test
    public void digitKeysRunTheirShortcutActions() {
        PageWindow window = browseWindow();
        Widget first = window.getSelectedResolved();
        Widget second = Widget.createDefault();
        window.showWidget(second);
        // '7' is back (12), '9' forward (11)
        this.app.keyPressed('7');
        assertSame(first, window.getSelectedResolved());
        this.app.keyPressed('9');
        assertSame(second, window.getSelectedResolved());
        // '3' closes the window (21)
        this.app.keyPressed('3');
        // Closing the browse window leaves one window, the one setUp leaves in place.
        assertEquals(1, this.app.stack.size());
    }

    @Test
    public void hashOpensShortcutMenuAndNextKeyRunsTheCombination() throws Exception {
        browseWindow();
        this.app.keyPressed('#');
        MenuView menu = appMenu("shortcutMenu");
        assertEquals(1, menu.active);
        // '#','2' is bookmarks (item -1003, action 4)
        this.app.keyPressed('2');
        assertEquals(0, menu.active);
        assertTrue(this.app.getWindow().host instanceof FavorPage);
    }

    @Test
    public void menuCodeOfAScreenReachesThatScreen() {
        this.app.setState((byte) 4);
        FavorPage bookmarks = (FavorPage) this.app.getWindow().host;
        assertNotNull(bookmarks.optionsMenu);
        // FavorPage's code 7 is back (sends 12 to the app): the screen acts, the app steps back
        PageWindow window = this.app.getWindow();
        Widget first = window.getSelectedResolved();
        Widget second = Widget.createDefault();
        second.setHandler(bookmarks);
        window.showWidget(second);
        this.app.sendCode((byte) -120, (byte) 7, null);
        // The selection moves from second back to first, so the screen's code reached the window's
        // history.
        assertSame(first, window.getSelectedResolved());
    }

    @Test
    public void screenPagesStandBelowTheTitleBar() {
        // the file manager (44) shows a Widget.createDefault() list
        this.app.setState((byte) 44);
        assertTrue(this.app.getWindow().host instanceof FileBrowser);
        // pendingY equal to contentTop means the screen's page starts just below the title bar.
        assertEquals(AppConfig.contentTop, this.app.currentPage().pendingY);
    }

    @Test
    public void hashZeroAddsThePageInFrontToTheBookmarks() {
        PageWindow window = browseWindow();
        // nanoTime makes the title unique, so the last element of the static FavorPage.items can
        // only be the bookmark this test added.
        String title = "shell" + System.nanoTime();
        window.getSelectedResolved().setTitle(title);
        window.getSelectedResolved().setUrl("http://127.0.0.1/" + title);
        this.app.keyPressed('#');
        this.app.keyPressed('0');
        assertEquals("ext:bmk-add-bookmark", this.app.currentPage().url);
        // The left key confirms the add-bookmark page and closes it, returning to the browse
        // window.
        this.app.keyPressed(-6);
        assertSame(window, this.app.getWindow());
        MenuItem added = (MenuItem) FavorPage.items.lastElement();
        assertEquals(title, added.label);
        assertEquals("http://127.0.0.1/" + title, added.data);
    }

    @Test
    public void storeDownloadSurvivesTheManagerOpening() throws Exception {
        Emulator.files();
        String folder = DownloadScreen.pathSeparator;
        // The separator is saved first and put back at the end, so the download files of this test
        // go under /root1/.
        DownloadScreen.pathSeparator = "/root1/";
        // a saved list, which a new manager loads in place of the one in memory
        DownloadScreen.saveTasks(DownloadScreen.tasks, true);
        this.app.startUrl("http://127.0.0.1:1/shell.bin", 67);
        DownloadScreen manager = (DownloadScreen) this.app.getWindow().host;
        Task task = (Task) DownloadScreen.tasks.lastElement();
        assertEquals("http://127.0.0.1:1/shell.bin", task.url);
        // The task is removed and the list persisted again, so the saved list no longer keeps this
        // test's download.
        DownloadScreen.tasks.removeElement(task);
        manager.persist();
        DownloadScreen.pathSeparator = folder;
    }

    @Test
    public void mainMenuRefreshReloadsTheLoadedPageInPlace() throws Exception {
        // Port 0 lets the system choose a free port, which port() reports; the finally block stops
        // the server even when an assertion fails.
        StubServer server = new StubServer(0, new File("stubs/www"));
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.port() + "/index.html";
            this.app.startUrl(url, 1);
            Widget page = loaded(url, null);
            PageWindow window = this.app.getWindow();
            // '3' of the main menu: refresh (14), on for a page from the network
            this.app.keyPressed(-6);
            this.app.keyPressed('3');
            // Passing the first page as old makes this wait for a new page with the same url,
            // which is what a reload produces.
            loaded(url, page);
            assertSame(window, this.app.getWindow());
            assertEquals(-1, window.findNextIndex(-1));
        } finally {
            server.stop();
        }
    }

    /** the page at url shown in front once loaded, other than old */
    private Widget loaded(final String url, final Widget old) throws Exception {
        // Up to 200 tries 25 ms apart, about five seconds; a page counts as loaded only once it is
        // in front, has the url, differs from old and its window is no longer busy.
        for (int i = 0; i < 200; i++) {
            Widget page = this.app.currentPage();
            if (page != null && page != old && url.equals(page.url) && !this.app.getWindow().isBusy()) {
                return page;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not loaded: " + url);
    }
}
