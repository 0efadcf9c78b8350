package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The app controller and main screen: the windows, their keys and paint, notices, the app's
// action codes and the internal ext: pages.
public final class AppConfig extends Canvas implements CommandListener {
    public static final String HOME_URL = "ext:lp:lp_appstore";

    private static AppConfig instance = null;

    // screen metrics, set from the canvas size
    public static int screenWidth = 240;
    public static int fullHeight = 320;
    public static int contentTop = 0;
    public static int contentBottom = 320;
    public static int screenHeight = 320;
    public static byte font = 0;
    // [0] = the y that menus stand on (above the soft keys); topBars/bottomBars [1] = bar height
    public static int[] screenHeights = new int[2];
    public static int[] topBars = new int[2];
    public static int[] bottomBars = new int[2];
    public static boolean touchEnabled = false;
    public static int fontMode = 0;
    public static Vector list = new Vector();
    public static int threshold = 0;
    public static int defaultColor = 0xFFFFFF;
    public static boolean fastMode = false;
    public static short textWidth = -1;
    public static short textHeight = -1;
    public static byte animFrame = 0;

    // client identity (WebClient fills it from the JAD)
    public static String clientVersion = "";
    public static String clientName = "";
    public static String clientId = "";
    public static String channelId = "";
    public static String deviceKey = null;
    public static String serverKey = null;
    public static String platformName = "";
    // page of the bookmark sync action (u:bsc); null = none
    public static String syncUrl = null;

    public Display display = null;
    public PageWindow currentPage = null;
    public Vector stack = new Vector();
    public NaviCache navi = null;
    public MenuItem pendingItem = null;
    public String inputText = "";
    public int inputMode = 0;
    public int menuLevel = 0;
    public int overlayState = 0;
    public Command2 mainCommand = null;
    public Command2 defaultCommand = null;
    public Command2 menuKey = null;
    public Command2 backTarget = null;
    public Command backCommand = null;
    public Command selectCommand = null;

    private PageWindow front = null;
    private PageWindow closedWindow = null;
    private MenuView mainMenu = null;
    private MenuView shortcutMenu = null;
    // true while the shortcut menu hands its pick (a MenuCanvas item code) to the window
    boolean pickingShortcut = false;
    private DownloadScreen downloads = null;
    private String noticeText = null;
    private long noticeEnd = 0L;
    private Timer timer = new Timer();
    private int lastX = 0;
    private int lastY = 0;

    public AppConfig(final Display display) {
        instance = this;
        this.display = display;
        setFullScreenMode(true);
        this.navi = new NaviCache();
        this.mainCommand = new Command2(Strings.get(3), (short) -1);
        this.defaultCommand = new Command2(Strings.get(3), (short) -1);
        this.menuKey = new Command2(Strings.get(8), (short) -1);
        this.backTarget = new Command2(Strings.get(117), (short) -1);
        this.backCommand = new Command(Strings.get(117), Command.BACK, 1);
        this.selectCommand = new Command(Strings.get(26), Command.OK, 1);
        this.pendingItem = new MenuItem();
        this.pendingItem.kind = 16;
        this.pendingItem.label = Strings.get(117);
        // The font is set before computeMetrics, because the bar height depends on it.
        font = IoUtils.defaultMode();
        this.computeMetrics(getWidth(), getHeight());
        setCommandListener(this);
    }

    public static AppConfig current() {
        return instance;
    }

    /**
     * For example, a 240x320 canvas with a 16-pixel font gives bars of 20 and content from y 20 to
     * 300, 280 high.
     */
    private void computeMetrics(final int width, final int height) {
        screenWidth = width;
        fullHeight = height;
        int bar = IoUtils.fontHeight(font) + 4;
        contentTop = bar;
        contentBottom = height - bar;
        screenHeight = contentBottom - contentTop;
        screenHeights[0] = contentBottom;
        screenHeights[1] = screenHeight;
        topBars[0] = 0;
        topBars[1] = bar;
        bottomBars[0] = contentBottom;
        bottomBars[1] = bar;
        touchEnabled = hasPointerEvents();
    }

    protected void sizeChanged(final int width, final int height) {
        this.computeMetrics(width, height);
        // Screens rebuild for the new metrics, and the main menu is rebuilt on its next open.
        this.refresh();
    }

    // ---- windows

    // the window in front: it gets the keys and the menus
    public final PageWindow getWindow() {
        return this.front;
    }

    // the window selected in the stack
    public final PageWindow getCurrentPage() {
        return this.currentPage;
    }

    // the page shown in front
    public final Widget currentPage() {
        return this.front == null ? null : this.front.getSelectedResolved();
    }

    // the window of the home page (the stack reorders as windows come to the front)
    private PageWindow home;

    /**
     * A new window goes last on the stack and becomes both the selected window and the front
     * window.
     */
    private PageWindow pushWindow() {
        PageWindow window = new PageWindow(this);
        window.setCommands(this.mainCommand, this.backTarget);
        this.stack.addElement(window);
        this.currentPage = window;
        this.front = window;
        return window;
    }

    private void bringToFront(final PageWindow window) {
        // The stack's last element is the most recent front window. Case 22 rotates the stack by
        // taking element 0.
        this.stack.removeElement(window);
        this.stack.addElement(window);
        this.currentPage = window;
        this.front = window;
    }

    private void attachScreen(final PageWindow window, final BaseScreen screen) {
        // The popup is taken from the screen at attach time. A screen that builds its options menu
        // later must be attached again, as the store page is.
        window.host = screen;
        window.activePopup = screen.optionsMenu;
    }

    // takes a closed window off the stack; the home window stays
    final void removeWindow(final PageWindow window) {
        // Recorded so that closeScreen does not close a second window in the same event.
        this.closedWindow = window;
        // A picker is not on the stack, so closing it only returns the front to its parent.
        if (window == this.front && window.parentWindow != null) {
            this.front = window.parentWindow;
        } else if (this.stack.size() > 1 || !this.stack.contains(window)) {
            this.stack.removeElement(window);
            if (this.front == window || this.currentPage == window) {
                this.currentPage = (PageWindow) this.stack.lastElement();
                this.front = this.currentPage;
            }
        }
        this.refreshScreen();
    }

    // closes the screen's window (once per event: a window disposed by the screen counts)
    public final void closeScreen() {
        // closedWindow is cleared at the start and end of each key and pointer event, so at most
        // one window closes per event.
        if (this.closedWindow != null || this.front == null) {
            return;
        }
        // The last stack window without a parent stays open.
        if (this.front.parentWindow == null && this.stack.size() <= 1) {
            return;
        }
        this.front.dispose();
    }

    public final PageWindow createPage(final byte kind) {
        return this.pushWindow();
    }

    // ---- notices and repaint

    public final void showNotice(final String text) {
        // The notice lasts 2000 ms. The repaint at 2100 ms comes after noticeEnd, so paint clears
        // the notice. A newer notice replaces the text and extends the end time.
        this.noticeText = text;
        this.noticeEnd = System.currentTimeMillis() + 2000L;
        this.timer.schedule(new TimerTask() {
            public void run() {
                repaint();
            }
        }, 2100L);
        repaint();
    }

    // No code names the text id of these two notices: 700/701 are placeholders of this file,
    // not ids of the string table.
    private static final int FAILURE_TEXT = 701;
    private static final int SUCCESS_TEXT = 700;

    public final void showFailure() {
        this.showNotice(Strings.get(FAILURE_TEXT));
    }

    public final void showSuccess() {
        this.showNotice(Strings.get(SUCCESS_TEXT));
    }

    public final void show(final String text, final Displayable next) {
        this.display.setCurrent(next);
        // Only the canvas itself needs its full-screen mode and overlay state reset.
        if (next == this) {
            this.restore();
        }
        this.showNotice(text);
    }

    // repaint request: 16 the menu layer, 62 the whole screen
    public final void notifyKey(final int mask) {
        repaint();
    }

    public final void refreshScreen() {
        repaint();
        // serviceRepaints paints before returning, so the new state is on screen when the caller
        // goes on.
        serviceRepaints();
    }

    public final void scheduleRepaint(final int mask) {
        repaint();
    }

    public final void setSelection(final boolean selected) {
        repaint();
    }

    public final void notifyChanged(final boolean changed) {
    }

    // applies changed settings (key table, menu style)
    public final void refresh() {
        // Dropped so the next open builds the menu with the new labels.
        this.mainMenu = null;
        for (int i = 0; i < this.stack.size(); i++) {
            PageWindow window = (PageWindow) this.stack.elementAt(i);
            if (window.host != null) {
                window.host.refresh();
            }
        }
        repaint();
    }

    // frees caches to make room for about `bytes` more
    public final void trimMemory(final int bytes) {
        Widget.cache.clear();
        // The main menu is rebuilt on its next open. The shortcut menu is built on every open
        // anyway.
        this.mainMenu = null;
        System.gc();
    }

    // ---- the app's menu and action codes

    public final void openMainMenu() {
        PageWindow window = this.getWindow();
        if (window == null || window.getSelectedResolved() == null) {
            return;
        }
        // The item table is loaded on first use, before any names are looked up.
        if (MenuCanvas.items == null) {
            MenuCanvas.loadItems();
        }
        // Built once and kept until refresh or trimMemory drops it.
        if (this.mainMenu == null) {
            // labels: the names MenuCanvas gives the keys of these actions (MenuView's filter
            // table); 538 is the screens' own close item
            MenuView menu = new MenuView(this);
            menu.addItem(Strings.get(357), (byte) 12, null);
            menu.addItem(Strings.get(356), (byte) 11, null);
            menu.addItem(Strings.get(181), (byte) 14, null);
            menu.addItem(Strings.get(422), (byte) 1, null);
            menu.addItem(Strings.get(6), (byte) 4, null);
            menu.addItem(Strings.get(380), (byte) 45, null);
            menu.addItem(Strings.get(378), (byte) 44, null);
            menu.addItem(Strings.get(434), (byte) 62, null);
            menu.addItem(Strings.get(1), (byte) 2, null);
            menu.addItem(Strings.get(0), (byte) 33, null);
            menu.addItem(Strings.get(382), (byte) 34, null);
            menu.addItem(Strings.get(352), (byte) 5, null);
            menu.addItem(Strings.get(424), (byte) 21, null);
            menu.addItem(Strings.get(538), (byte) -127, null);
            this.mainMenu = menu;
        }
        this.mainMenu.open(window);
        repaint();
    }

    // the '#' shortcut menu (type -125): what '#' then 0-9, '*', '#' run now, in that order, so a
    // key picks its row; each row's id is the MenuCanvas item code bound to that combination
    public final void openShortcutMenu(final PageWindow window) {
        if (window == null || window.getSelectedResolved() == null) {
            return;
        }
        if (MenuCanvas.items == null) {
            MenuCanvas.loadItems();
        }
        // Built on every open so the names follow the current bindings.
        MenuView menu = new MenuView(12, -125, this);
        String keys = "0123456789*#";
        for (int i = 0; i < keys.length(); i++) {
            int key = keys.charAt(i);
            // A combination is keyed as minus the char code minus 1000: '0' (48) is -1048, '*'
            // (42) is -1042, '#' (35) is -1035. An unbound combination shows an empty label.
            String name = MenuCanvas.findNameByValue((short) (-key - 1000));
            menu.addItem(name == null ? "" : name, MenuCanvas.encodeKey(key, true), 0, null);
        }
        this.shortcutMenu = menu;
        menu.open(window);
        repaint();
    }

    // a MenuCanvas item code (a key as the table binds it) runs its action
    final void runShortcut(final int itemCode) {
        short action = MenuCanvas.mapKeyCode(itemCode);
        // -8888 means no action is bound. The action is cut to a byte, so only codes from -128 to
        // 127 arrive unchanged.
        if (action != -8888) {
            this.setState((byte) action);
        }
    }

    // runs an app action code (main menu, key shortcuts, screens)
    public final void setState(final byte code) {
        // window may be null here. The cases that use it either check for null or reach it through
        // currentPage(), which is non-null only when there is a front window.
        PageWindow window = this.getWindow();
        switch (code) {
        case 1:
            this.showUrl(HOME_URL);
            return;
        case 4:
            this.showUrl("ext:bmk");
            return;
        case 45:
            // downloads (MenuCanvas names it 380, as DownloadScreen names its task menu)
            this.showUrl("ext:dws");
            return;
        case 33:
            // 33 save page, 34 saved pages: a reading of MenuCanvas's -1015 (Strings 0) / -1016 (382)
            if (this.currentPage() != null) {
                this.showSaveDialog(null, this.currentPage());
            }
            return;
        case 34:
            this.openFiles(0, 1);
            return;
        case 5: {
            // 5 opens a typed URL: a reading of MenuCanvas's #5 (Strings 352), always on in the type-0 filter
            TextBox box = new TextBox(Strings.get(352), "http://", 512, TextField.URL);
            box.addCommand(this.selectCommand);
            box.addCommand(this.backCommand);
            box.setCommandListener(this);
            // overlayState 1 marks a Displayable other than the canvas in front. showNotify and
            // restore set it back to 0.
            this.overlayState = 1;
            this.display.setCurrent(box);
            return;
        }
        case 44:
            // files: DownloadScreen's item 378 sends it to reach the saved files
            this.showUrl("ext:fls");
            return;
        case 2: {
            // the page in front to the bookmarks, through FavorPage's quick-add page (mode 2);
            // the code is MenuCanvas's '#0' item (Strings 1): no other code names it
            Widget page = this.currentPage();
            if (page != null) {
                // The quick-add page gets a window of its own on the stack.
                PageWindow target = this.pushWindow();
                FavorPage screen = new FavorPage(this, target);
                this.attachScreen(target, screen);
                screen.addItem(0, page.getTitle(), page.url);
                this.refreshScreen();
            }
            return;
        }
        case 11:
            if (window != null) {
                window.navigateBy((byte) 1);
            }
            return;
        case 12:
            if (window != null) {
                window.navigateBy((byte) -1);
            }
            return;
        case 14: {
            Widget page = this.currentPage();
            // A non-null page implies a front window, so window is set here. A screen refreshes
            // itself instead of reloading.
            if (page != null && window.host != null) {
                window.host.refresh();
                window.requestFullRepaint();
            } else if (page != null && page.url != null) {
                // in place of the page shown, not as a new page of the history
                Loader.reload(this, window, page.url);
            }
            return;
        }
        case 21:
            this.closeScreen();
            return;
        case 22:
            // next window of the stack
            if (this.stack.size() > 1) {
                // Element 0 is the window that has been out of front longest. Moving it last makes
                // repeated 22s cycle through every window.
                this.bringToFront((PageWindow) this.stack.elementAt(0));
                this.refreshScreen();
            }
            return;
        case 25:
            if (this.currentPage != null) {
                // Brings the selected stack window back in front of a picker.
                this.front = this.currentPage;
                this.refreshScreen();
            }
            return;
        case 62:
            // the shortcut-key screen (the reading of MenuCanvas's item 434; no caller sends 62)
            this.overlayState = 1;
            this.display.setCurrent(new MenuCanvas(this.display, this));
            return;
        case 106:
            // the download folder: a folder picker over the download manager
            this.openFiles(1, 0);
            return;
        case -127:
            // destroyApp saves the settings and tasks before the MIDlet ends.
            WebClient.instance.destroyApp(true);
            WebClient.instance.notifyDestroyed();
            return;
        default:
            return;
        }
    }

    // the file screen: mode 0 the file manager in a window of its own (rootKind 1: the saved
    // pages, where a file opens); modes 1 (a folder) and 2 (a file) a picker over the window in
    // front, as 106 opens it, that writes the pick into the focused field of that window
    public final void openFiles(final int mode, final int rootKind) {
        PageWindow window = this.getWindow();
        // A mode-0 manager is a stack window. A picker is not put on the stack, so closing it
        // returns the front to its parent window.
        if (mode == 0) {
            window = this.pushWindow();
        } else if (window != null) {
            PageWindow picker = new PageWindow(this);
            picker.parentWindow = window;
            this.front = picker;
            window = picker;
        } else {
            // A picker needs a window to write into, so without one nothing opens.
            return;
        }
        FileBrowser browser = new FileBrowser(this, window, mode, rootKind);
        this.attachScreen(window, browser);
        browser.load(null);
        this.refreshScreen();
    }

    // routes a coded action: negative types are the screen menus, 74 = a finished download to open
    public final void sendCode(final byte type, final byte code, final Object arg) {
        // Types other than -128, 74, -122, -121 and -120 find no screen and do nothing.
        if (type == -128) {
            AppStore.getInstance().handleCommand(code, arg);
            return;
        }
        if (type == 74) {
            // Only code 2 with a Task opens a file. Other 74 codes are dropped.
            if (code == 2 && arg instanceof Task) {
                new DownloadScreen(this).openFile((Task) arg);
            }
            return;
        }
        BaseScreen screen = null;
        if (type == -122) {
            screen = this.findScreen(DownloadScreen.class);
        } else if (type == -121) {
            screen = this.findScreen(FileBrowser.class);
        } else if (type == -120) {
            screen = this.findScreen(FavorPage.class);
        }
        if (screen != null) {
            screen.handleCommand(code, arg);
            refreshScreen();
        }
    }

    /**
     * Search order is the front window, then the selected one, then the stack from newest to
     * oldest. Returns null when no window hosts that kind.
     */
    private BaseScreen findScreen(final Class kind) {
        if (this.front != null && kind.isInstance(this.front.host)) {
            return this.front.host;
        }
        if (this.currentPage != null && kind.isInstance(this.currentPage.host)) {
            return this.currentPage.host;
        }
        for (int i = this.stack.size() - 1; i >= 0; i--) {
            BaseScreen host = ((PageWindow) this.stack.elementAt(i)).host;
            if (kind.isInstance(host)) {
                return host;
            }
        }
        return null;
    }

    // ---- URLs

    // modes: 0 store page, 1 open a URL, 67 download it
    public final void startUrl(final String url, final int mode) {
        if (url == null) {
            return;
        }
        // A bare URL fills only field 0 of the eight request fields and goes into the default
        // folder pathSeparator.
        if (mode == 67) {
            // the manager first: a new one loads the saved list
            DownloadScreen screen = this.openDownloads();
            DownloadScreen.addTask(new String[] { url, null, null, null, null, null, null, null },
                    DownloadScreen.pathSeparator, null);
            screen.persist();
            return;
        }
        this.showUrl(url);
    }

    public final void showUrl(final String url) {
        if (url == null) {
            return;
        }
        // Order matters: ext: pages first, then the sync action, then network pages, and anything
        // else goes to the platform.
        if (url.startsWith("ext:")) {
            this.openInternal(url);
            return;
        }
        if (url.equals("u:bsc")) {
            // With no Bookmark-Sync-Url attribute, it fails without opening a connection.
            if (syncUrl == null) {
                this.showFailure();
                return;
            }
            // the bookmark sync, off the paint thread
            new Thread() {
                public void run() {
                    AppConfig.this.syncBookmarks();
                }
            }.start();
            return;
        }
        // pages from the network: loaded into the browser window in front, or a new one
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Loader.open(this, url, null, null);
            return;
        }
        try {
            WebClient.instance.platformRequest(url);
        } catch (Exception e) {
            this.showFailure();
        }
    }

    // the bookmarks go to syncUrl as exportItems text; each line of the answer is a piece of the
    // list that replaces them, and the bookmarks page shows it
    private void syncBookmarks() {
        // Any exception, a status other than 200, or a failed restore leaves done false and shows
        // the failure notice. The bookmarks page is reset only if it is open.
        HttpConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        boolean done = false;
        try {
            connection = (HttpConnection) Connector.open(syncUrl);
            connection.setRequestMethod(HttpConnection.POST);
            out = connection.openOutputStream();
            final String[] pieces = FavorPage.exportItems();
            for (int i = 0; i < pieces.length; i++) {
                out.write(pieces[i].getBytes("UTF-8"));
            }
            out.close();
            // Nulled after the close so that finally does not close it twice.
            out = null;
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                final String[] lines = IoUtils.split(new String(IoUtils.readAll(in, -1, 1024), "UTF-8"), "\n");
                for (int i = 0; i < lines.length; i++) {
                    // trim drops the \r of \r\n line ends, and any surrounding blanks, before each
                    // piece is buffered.
                    FavorPage.appendBuffer(lines[i].trim());
                }
                done = FavorPage.restoreFromBuffer();
            }
        } catch (Exception e) {
        } finally {
            IoUtils.close(out);
            IoUtils.close(in);
            IoUtils.close(connection);
        }
        if (!done) {
            this.showFailure();
            return;
        }
        final FavorPage screen = (FavorPage) this.findScreen(FavorPage.class);
        if (screen != null) {
            screen.goRoot();
            this.refreshScreen();
        }
    }

    // the program's own pages
    private void openInternal(final String url) {
        if (url.equals(HOME_URL)) {
            // The home window is made once and then reused, wherever it now sits in the stack.
            PageWindow window = this.home != null ? this.home : (this.home = this.pushWindow());
            this.bringToFront(window);
            AppStore store = AppStore.getInstance();
            Widget page = store.getScreen();
            window.host = store;
            window.showWidget(page);
            store.load(page);
            // the store makes its options menu in load(): the window draws it and feeds it pointers
            this.attachScreen(window, store);
            // the store's own rule puts the app's default command on its right key
            store.setCommands(store.leftCommand, null);
            this.refreshScreen();
        } else if (url.equals("ext:bmk")) {
            PageWindow window = this.pushWindow();
            FavorPage screen = new FavorPage(this, window, 4);
            this.attachScreen(window, screen);
            Widget page = Widget.createDefault();
            page.setHandler(screen);
            window.showWidget(page);
            screen.load(page);
            this.refreshScreen();
        } else if (url.equals("ext:fls")) {
            PageWindow window = this.pushWindow();
            FileBrowser screen = new FileBrowser(this, window, 0, 0);
            this.attachScreen(window, screen);
            screen.load(null);
            this.refreshScreen();
        } else if (url.equals("ext:dws") || url.equals("ext:dwsave")) {
            this.openDownloads();
            this.refreshScreen();
        } else if (url.startsWith("ext:add_dl/")) {
            // Fields split on "\n", the reverse of buildUrl. An empty field becomes null, and
            // fields past eight are dropped. For example, "ext:add_dl/u\n\n\nf" gives u, null,
            // null, f, then nulls, and field 3 is the file name.
            String[] fields = IoUtils.split(url.substring("ext:add_dl/".length()), "\n");
            String[] request = new String[8];
            for (int i = 0; i < fields.length && i < request.length; i++) {
                request[i] = fields[i].length() == 0 ? null : fields[i];
            }
            this.showSaveDialog(request, null);
        } else if (url.startsWith("ext:dwo_new:")) {
            this.openDownloads().addNewTask(url);
        } else if (url.startsWith("ext:dl_by_netdisk:")) {
            // url|name|cookie|referer -> a netdisk add request
            String[] f = IoUtils.split(url.substring("ext:dl_by_netdisk:".length()), "|");
            // Missing fields stay null. The link, cookie and referer are URL-encoded, while the
            // name is only text-encoded.
            String[] p = new String[4];
            for (int i = 0; i < f.length && i < 4; i++) {
                p[i] = f[i];
            }
            this.openDownloads().addNewTask("ext:dwo_new:0|" + UrlParser.encode(IoUtils.encodeText(p[0])) + "|"
                    + IoUtils.encodeText(p[1]) + "|0|" + UrlParser.encode(IoUtils.encodeText(p[2])) + "|"
                    + UrlParser.encode(IoUtils.encodeText(p[3])));
        } else if (url.startsWith("ext:wo:")) {
            // a page opens in a new window; an ext: action opens what it needs itself
            if (!url.startsWith("ext:", "ext:wo:".length())) {
                this.createPage((byte) 1);
            }
            this.showUrl(url.substring("ext:wo:".length()));
        } else if (url.startsWith("ext:e:")) {
            this.showUrl(url.substring("ext:e:".length()));
        } else if (url.startsWith("ext:app_is_id:")) {
            // the store's add action, on a network thread
            final String request = url.substring("ext:app_is_id:".length()) + "|"
                    + (NaviCache.serverUrls == null ? null : NaviCache.serverUrls[0]);
            new Thread() {
                public void run() {
                    AppStore.getInstance().fetchList(request, new TaskHandler((Object) null));
                }
            }.start();
        } else if (url.startsWith("ext:app_dl_id:")) {
            AppStore.getInstance().handleDownloadUrl(url);
        }
    }

    // one manager a run: its constructor loads the saved task list, which then stays the live one
    final DownloadScreen openDownloads() {
        DownloadScreen screen = this.downloads;
        // Reused while its window is still on the stack. A closed manager gets a new window but
        // keeps the same screen and task list.
        if (screen != null && screen.window != null && this.stack.contains(screen.window)) {
            this.bringToFront(screen.window);
            return screen;
        }
        PageWindow window = this.pushWindow();
        if (screen == null) {
            screen = this.downloads = new DownloadScreen(this, window);
        } else {
            screen.window = window;
            window.setCommands(screen.leftCommand, screen.rightCommand);
        }
        this.attachScreen(window, screen);
        Widget page = Widget.createDefault();
        window.showWidget(page);
        screen.load(page);
        return screen;
    }

    // a bookmark opened in a window (mode 5: from the bookmarks)
    public final void openPage(final String url, final int direct, final int mode, final PageWindow window) {
        // The window comes to the front first so the page loads into it.
        if (window != null && window != this.front) {
            this.bringToFront(window);
        }
        this.showUrl(url);
    }

    // a page given in a window of its own
    public final void openPage(final byte windowKind, final Widget page, final byte mode) {
        PageWindow window = this.createPage(windowKind);
        PageWindow.applyLayout(page);
        window.showWidget(page);
    }

    // a form request for a target page (RequestBuilder's arrays)
    public final void submitRequest(final Object[] request, final Object[] target) {
        Loader.open(this, null, request, target);
    }

    // the save dialog of a download (page ext:dwsave), or of the page in front (page != null:
    // saved-pages folder, .uhtml name): folder and file name; the left key queues the download or
    // saves the page, the right key opens the folder picker for the folder field
    private void showSaveDialog(final String[] request, final Widget page) {
        final Widget form = createForm();
        form.setUrl("ext:dwsave");
        form.setTitle(Strings.get(page == null ? 387 : 0));
        // Field size is the form width less 6, by the font height plus 4.
        int w = form.width - 6;
        int h = IoUtils.fontHeight(form.type) + 4;
        String[] keys = { "dir", "fn" };
        final String[] values = page == null ? new String[] { DownloadScreen.pathSeparator, request[3] }
                : new String[] { DownloadScreen.urlSeparator, page.getTitle() + ".uhtml" };
        // Labels are 589 for the folder and 543 for the name. The keys dir and fn are how the left
        // key reads the edited values back.
        int[] labels = { 589, 543 };
        for (int i = 0; i < 2; i++) {
            byte[] key = IoUtils.toBytes(keys[i]);
            form.writeString(Strings.get(labels[i]));
            form.newLine();
            form.writeRichSprite(0, key, key, IoUtils.toBytes(IoUtils.encodeText(values[i])), null, w, h, 1024, 1, 1, 0);
            form.newLine();
        }
        attachForm(form);
        final PageWindow window = this.pushWindow();
        this.attachScreen(window, new BaseScreen(this, window) {
            public void handleKey(final int keyCode, final int[] keyState) {
                if (keyCode == -7) {
                    // the picker writes into the focused field: the folder field, the first one
                    form.interpreter.resetNavigation();
                    form.interpreter.handleKeyPress(-2, 0);
                    this.app.openFiles(1, page == null ? 0 : 1);
                } else if (keyCode != -6) {
                    super.handleKey(keyCode, keyState);
                } else {
                    // fields[0] holds the field names and fields[1] their values, matched by
                    // index.
                    String[][] fields = form.interpreter.getValues();
                    for (int i = 0; i < fields[0].length; i++) {
                        if ("dir".equals(fields[0][i])) {
                            values[0] = fields[1][i];
                        } else if ("fn".equals(fields[0][i])) {
                            values[1] = fields[1][i];
                        }
                    }
                    // The dialog window closes first, so the manager opens over the window behind
                    // it.
                    this.app.closeScreen();
                    if (page != null) {
                        new DownloadScreen(this.app).saveBody(values[0], values[1], page);
                    } else {
                        // The edited name replaces field 3 of the request before it is queued.
                        request[3] = values[1];
                        // the manager first: a new one loads the saved list
                        DownloadScreen screen = this.app.openDownloads();
                        DownloadScreen.addTask(request, values[0], null);
                        screen.persist();
                    }
                    this.app.refreshScreen();
                }
            }
        });
        window.showWidget(form);
        // The left key (29) confirms, and the right key (589) opens the folder picker.
        window.setCommands(new Command2(Strings.get(29), (short) -1), new Command2(Strings.get(589), (short) -1));
        this.refreshScreen();
    }

    // opens a saved page (.uhtml)
    public final void showHtml(final String path) {
        InputStream in = null;
        try {
            // Any failure while opening or reading shows notice 571. The stream is closed either
            // way.
            FileHandle file = FileHandle.open(path, 3);
            in = file.openInput();
            DataInputStream data = new DataInputStream(new CompressedStream(in));
            Widget page = Widget.createDefault();
            page.load(data);
            file.close();
            PageWindow window = this.createPage((byte) 1);
            window.showWidget(page);
        } catch (Exception e) {
            this.showNotice(Strings.get(571));
        } finally {
            IoUtils.close(in);
        }
    }

    // shows the URL in a text box, where the platform lets it be copied
    public final void copyUrl(final String url) {
        // MIDP rejects a TextBox with a maximum size of 0, so an empty URL still gets a size of 1.
        TextBox box = new TextBox(null, url, Math.max(url.length(), 1), TextField.ANY);
        box.addCommand(this.backCommand);
        box.setCommandListener(this);
        this.overlayState = 1;
        this.display.setCurrent(box);
    }

    // an installed package (.uct)
    public final void installed(final int id) {
        this.showSuccess();
    }

    public final NaviCache getDownloadScreen() {
        return this.navi;
    }

    // the canvas is in front again (back from MenuCanvas, a TextBox or a List)
    protected void showNotify() {
        // Any return to the canvas ends the overlay state.
        this.overlayState = 0;
    }

    // back from a TextBox or List
    public final void restore() {
        this.overlayState = 0;
        setFullScreenMode(true);
        repaint();
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Both commands return to the canvas, and select also opens the typed URL.
        if (command == this.backCommand || command == this.selectCommand) {
            this.display.setCurrent(this);
            this.restore();
            if (command == this.selectCommand && displayable instanceof TextBox) {
                this.showUrl(((TextBox) displayable).getString());
            }
        }
    }

    // ---- page helpers

    public static Widget createForm() {
        Widget form = Widget.createDefault();
        PageWindow.applyLayout(form);
        // Every createForm needs a matching attachForm to end the layout.
        form.beginLayout();
        return form;
    }

    public static void attachForm(final Widget form) {
        form.endLayout();
    }

    // an internal URL carrying fields (nulls allowed), split back by the ext: dispatcher
    public static String buildUrl(final String prefix, final String[] fields) {
        // For example, "ext:add_dl/" with u, null, f gives "ext:add_dl/u\n\nf". A field must not
        // itself hold "\n", and both null and "" come back as null.
        StringBuffer buffer = new StringBuffer(prefix);
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                buffer.append('\n');
            }
            if (fields[i] != null) {
                buffer.append(fields[i]);
            }
        }
        return buffer.toString();
    }

    // a downloaded file the safety check can take
    public static boolean canOpen(final String fileName) {
        // The name needs a non-empty extension.
        return IoUtils.isNotEmpty(fileName) && FileHandle.getExtension(fileName).length() > 0;
    }

    public static ScrollBar getScrollBar() {
        return ScrollBar.instance;
    }

    // the shadow drawn along a menu window
    public static final class ScrollBar {
        static final ScrollBar instance = new ScrollBar();

        public final void draw(final Painter painter, final int x, final int y, final int w, final int h,
                final boolean active) {
            painter.setColor(Resources.colors[active ? 28 : 38]);
            // Draws the right and bottom edges, one pixel outside the box.
            painter.drawLine(x + w, y + 1, x + w, y + h);
            painter.drawLine(x + 1, y + h, x + w, y + h);
        }
    }

    // progress of the window in front, drawn over the page
    public final void drawStatus(final Painter painter, final int x, final int y, final int w, final int h,
            final boolean full) {
        if (this.front != null && this.front.isBusy()) {
            painter.setColor(Resources.colors[29]);
            // The bar grows in twelfths by animFrame: at w 240, frame 0 draws 20 pixels and frame
            // 11 draws all 240.
            painter.fillRect(x, y + h - 2, w * (animFrame + 1) / 12, 2);
        }
        // the progress text of the load running in the window (an upload's "#100 ...")
        TaskHandler load = this.front == null ? null : (TaskHandler) Loader.running.get(this.front);
        if (load != null && load.status != null) {
            int fontH = painter.getFont().getHeight();
            painter.setColor(defaultColor);
            // The status text sits in a box just above the 2-pixel bar.
            painter.fillRect(x, y + h - 2 - fontH, w, fontH);
            painter.setColor(2763318);
            painter.drawString(load.status, x + 2, y + h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // a restored page keeps the page it replaces linked behind it
    public final void restoreLinked(final Widget current, final Widget restored) {
        // A page is never linked to itself.
        if (current != null && current != restored) {
            restored.linkNext(current);
        }
    }

    // ---- Canvas

    protected void paint(final Graphics g) {
        Painter painter = new Painter(g);
        g.setFont(Font.getDefaultFont());
        painter.setFont(font);
        g.setColor(defaultColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.front != null) {
            this.front.paint(painter);
        }
        // The clip is reset because the window may have narrowed it. The menus and the notice draw
        // over the whole canvas.
        g.setClip(0, 0, getWidth(), getHeight());
        if (this.mainMenu != null && this.mainMenu.active == 1) {
            PageWindow.paintMenu(painter, this.mainMenu);
        }
        if (this.shortcutMenu != null && this.shortcutMenu.active == 1) {
            PageWindow.paintMenu(painter, this.shortcutMenu);
        }
        if (this.noticeText != null) {
            // An expired notice is cleared here, and the timer's repaint is what brings this
            // about.
            if (System.currentTimeMillis() > this.noticeEnd) {
                this.noticeText = null;
            } else {
                Font f = g.getFont();
                int boxH = f.getHeight() + 6;
                // For example, with font height 16 and contentBottom 300, the box is 22 high at y
                // 276.
                int boxY = contentBottom - boxH - 2;
                g.setColor(Resources.colors[30]);
                g.fillRect(2, boxY, screenWidth - 4, boxH);
                g.setColor(Resources.colors[38]);
                g.drawRect(2, boxY, screenWidth - 5, boxH - 1);
                g.setColor(Resources.colors[34]);
                g.drawString(this.noticeText, screenWidth >> 1, boxY + 3, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected void keyPressed(final int keyCode) {
        this.closedWindow = null;
        int key = this.toKey(keyCode);
        // Open menus take every key before the window does.
        if (this.mainMenu != null && this.mainMenu.active == 1) {
            this.mainMenu.handleKey(key);
            repaint();
            return;
        }
        if (this.shortcutMenu != null && this.shortcutMenu.active == 1) {
            // Set only while the shortcut menu handles the key, and cleared even if it throws.
            this.pickingShortcut = true;
            try {
                this.shortcutMenu.handleKey(key);
            } finally {
                this.pickingShortcut = false;
            }
            repaint();
            return;
        }
        PageWindow window = this.getWindow();
        if (window == null) {
            return;
        }
        // The left key opens the app menu only when no screen command, modal, popup or overlay
        // would take it.
        if (key == -6 && window.getEffectiveLeftCommand() == null && !window.isModalOpen()
                && (window.activePopup == null || window.activePopup.active == 0)
                && (window.overlay == null || window.overlay.active == 0)) {
            // no screen menu applies: the left key opens the app's menu
            this.openMainMenu();
            return;
        }
        try {
            // While a modal is open, keys go to the window, not its screen.
            if (window.host != null && !window.isModalOpen()) {
                window.host.handleKey(key, new int[1]);
            } else {
                window.handleKey(key, new int[1]);
            }
        } finally {
            this.closedWindow = null;
        }
        repaint();
    }

    protected void keyRepeated(final int keyCode) {
        int key = this.toKey(keyCode);
        // Only up, left, right and down repeat. Digits keep their own codes in toKey, so they do
        // not repeat.
        if (key == 1 || key == 2 || key == 5 || key == 6) {
            this.keyPressed(keyCode);
        }
    }

    // soft keys, clear, digits, '*' and '#' stay; the rest become game actions (1 up, 2 left,
    // 5 right, 6 down, 8 fire)
    private int toKey(final int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -8 || keyCode == 35 || keyCode == 42
                || (keyCode >= 48 && keyCode <= 57)) {
            return keyCode;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key. The code
            // then passes through unchanged.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return action != 0 ? action : keyCode;
    }

    protected void pointerPressed(final int x, final int y) {
        this.pointer(x, y, 0);
    }

    protected void pointerDragged(final int x, final int y) {
        this.pointer(x, y, 1);
    }

    protected void pointerReleased(final int x, final int y) {
        this.pointer(x, y, 2);
    }

    private void pointer(final int x, final int y, final int type) {
        this.closedWindow = null;
        // the page leaves its focus overlay out while the pointer drags
        GestureState.current().dragging = type == 1;
        PageWindow window = this.getWindow();
        if (this.mainMenu != null && this.mainMenu.active == 1) {
            this.mainMenu.handlePointer(x, y, type);
        } else if (this.shortcutMenu != null && this.shortcutMenu.active == 1) {
            this.pickingShortcut = true;
            try {
                this.shortcutMenu.handlePointer(x, y, type);
            } finally {
                this.pickingShortcut = false;
            }
        } else if (window != null && window.activePopup != null && window.activePopup.active == 1) {
            window.activePopup.handlePointer(x, y, type);
        } else if (window != null && window.overlay != null && window.overlay.active == 1) {
            window.overlay.handlePointer(x, y, type);
        } else if (window != null && y >= contentBottom && type == 2) {
            this.keyPressed(x < screenWidth / 2 ? -6 : -7);
            return;
        } else if (window != null && window.getSelectedResolved() != null && !window.isModalOpen()) {
            Widget page = window.getSelectedResolved();
            int px = x + page.originY;
            int py = y - page.pendingY + page.scrollY;
            try {
                if (type == 0) {
                    page.pointerPressed(px, py, new int[4]);
                } else if (type == 1) {
                    // Drags also pass the move since the previous pointer event.
                    page.pointerDragged(px, py, x - this.lastX, y - this.lastY, new int[4]);
                } else if (type == 2) {
                    page.pointerReleased(px, py, new int[4]);
                }
            } catch (RuntimeException e) {
            }
        }
        this.lastX = x;
        this.lastY = y;
        repaint();
    }
}
