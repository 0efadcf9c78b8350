package unnamed;

// Base of the app's own screens (AppStore, DownloadScreen, FileBrowser, FavorPage): the page of
// the screen, its soft keys and options menu, and the hooks the window and the app call.
public class BaseScreen {
    public AppConfig app = null;
    public PageWindow window = null;
    public Widget widget = null;
    public Command2 leftCommand = null;
    public Command2 rightCommand = null;
    public MenuView optionsMenu = null;
    public String currentPath = null;
    public short selectedId = -1;
    public int lastHash = -1;
    public int scrollPending = -1;
    public int pendingSelection = -1;

    public BaseScreen(final AppConfig app, final PageWindow window) {
        this.app = app;
        this.window = window;
    }

    // the window shows this screen's page
    public void load(final Widget widget) {
    }

    // a soft-key command that reached the screen
    public void onCommand(final Command2 command) {
        if (command != null) {
            // Commands this screen does not take itself go on to the window it shows in.
            this.currentWindow().dispatchCommand(command);
        }
    }

    // an action code of the screen's menus
    public void handleAction(final byte code) {
    }

    // an action code with its argument (menus through AppConfig.sendCode, confirmations on OK)
    public void handleCommand(final byte code, final Object arg) {
        // By default the argument is dropped and only the code is handled; screens that need the
        // argument override this.
        this.handleAction(code);
    }

    // a key of the window that shows this screen's page
    public void handleKey(final int keyCode, final int[] keyState) {
        // An active popup gets the key first, then an active overlay, and only then the page. Each
        // key reaches exactly one of them.
        PageWindow current = this.currentWindow();
        if (current.activePopup != null && current.activePopup.active == 1) {
            current.activePopup.handleKey(keyCode);
            return;
        }
        if (current.overlay != null && current.overlay.active == 1) {
            current.overlay.handleKey(keyCode);
            return;
        }
        current.handleKey(keyCode, keyState);
    }

    public void setCommands(final Command2 left, final Command2 right) {
        this.currentWindow().setCommands(left, right);
    }

    public void refresh() {
    }

    // the confirmation texts of the codes this screen posts through PageWindow.showCodedNotice
    public String[] getOptionLabels(final int code) {
        return null;
    }

    private PageWindow currentWindow() {
        // A screen made without a window works on the app's current window.
        if (this.window != null) {
            return this.window;
        }
        return this.app.getWindow();
    }
}
