package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A browser window: shows one Widget of its history, its soft keys, the menus opened over it and
// its confirmations.
public final class PageWindow {
    // body layout of a custom row record (kinds 47-63): a short index into Widget.constants
    public static final byte[] SENTINEL_BYTES = { 2 };

    public BaseScreen host = null;
    public PageWindow parentWindow = null;
    public MenuView activePopup = null;
    public MenuView overlay = null;
    public Widget modalItem = null;

    private AppConfig app = null;
    private Vector history = new Vector();
    /**
     * -1 while the history is empty; otherwise the index of the shown page.
     */
    private int index = -1;
    private Command2 leftCommand = null;
    private Command2 rightCommand = null;
    private boolean busy = false;

    // the open confirmation or message: 0 none, 1 coded notice, 2 message, 3 dialog
    private int modalKind = 0;
    private String[] modalLines = null;
    private byte modalCode = 0;
    /**
     * -1 means Cancel sends nothing to the screen.
     */
    private byte modalCancelCode = -1;
    private Object modalArg = null;
    private Command2 okCommand = null;
    private Command2 cancelCommand = null;
    private Command2 savedLeft = null;
    private Command2 savedRight = null;
    /**
     * True only while the screen handles an answer. answeringCode lets showCodedNotice refuse a
     * notice with the same code during that call.
     */
    private boolean answering = false;
    private byte answeringCode = 0;

    public PageWindow(final AppConfig app) {
        this.app = app;
    }

    public final void setCommands(final Command2 left, final Command2 right) {
        this.leftCommand = left;
        this.rightCommand = right;
        this.app.notifyKey(62);
    }

    public final Command2 getEffectiveLeftCommand() {
        return this.leftCommand;
    }

    public final Command2 getEffectiveRightCommand() {
        return this.rightCommand;
    }

    // opens a menu over the page; x, y = -1 is the default place
    public final void openMenu(final Widget widget, final int x, final int y, final MenuView menu) {
        if (menu == null) {
            return;
        }
        // Any previous overlay is replaced, not closed.
        this.overlay = menu;
        menu.open(this);
        menu.savedX = x;
        menu.savedY = y;
        this.requestFullRepaint();
    }

    public final Widget getSelectedResolved() {
        if (this.index < 0 || this.index >= this.history.size()) {
            return null;
        }
        return (Widget) this.history.elementAt(this.index);
    }

    // shows a page and adds it to the history (the pages ahead of the current one are dropped)
    public final void showWidget(final Widget widget) {
        if (widget == null) {
            return;
        }
        while (this.history.size() > this.index + 1) {
            this.history.removeElementAt(this.history.size() - 1);
        }
        // A page already in the history moves to the end, so it appears only once. index is set
        // afterwards, which makes the shift harmless.
        this.history.removeElement(widget);
        this.history.addElement(widget);
        this.index = this.history.size() - 1;
        this.attach(widget);
        this.requestFullRepaint();
    }

    // one step in the history: -1 back, 1 forward
    public final void navigateBy(final byte delta) {
        int target = this.findNextIndex(delta);
        // A step past either end is ignored.
        if (target == -1) {
            return;
        }
        this.index = target;
        this.attach((Widget) this.history.elementAt(target));
        this.requestFullRepaint();
    }

    // puts a rebuilt page in place of the shown one, without a history entry
    public final void setMenuSelection(final Widget widget) {
        if (widget == null) {
            return;
        }
        if (this.index < 0) {
            this.showWidget(widget);
            return;
        }
        this.history.setElementAt(widget, this.index);
        this.attach(widget);
        this.requestFullRepaint();
    }

    private void attach(final Widget widget) {
        widget.context = this;
        // the window's box, as applyLayout and the screens' own pages give it
        widget.setPendingAll(AppConfig.contentTop, AppConfig.screenWidth, AppConfig.screenHeight);
        // Only a page with a handler changes the host. Without one, the previous host and popup
        // stay.
        if (widget.handler != null) {
            this.host = widget.handler;
            if (this.host.optionsMenu != null) {
                this.activePopup = this.host.optionsMenu;
            }
        }
    }

    // commands of the window itself; the screens pass on what they do not handle
    public final void dispatchCommand(final Command2 command) {
        if (command == null) {
            return;
        }
        // Modal answers are checked before the app commands. With no cancel label both soft keys
        // hold okCommand, so both confirm.
        if (this.modalKind != 0 && command == this.okCommand) {
            this.answerModal(true);
            return;
        }
        if (this.modalKind != 0 && command == this.cancelCommand) {
            this.answerModal(false);
            return;
        }
        if (command == this.app.mainCommand || command == this.app.defaultCommand) {
            this.app.openMainMenu();
            return;
        }
        if (command == this.app.backTarget) {
            // On the first page this does nothing.
            this.navigateBy((byte) -1);
        }
    }

    // keys of the page: soft keys, open menus, the focus of the page, then key shortcuts
    public final void handleKey(final int keyCode, final int[] keyState) {
        if (this.app.pickingShortcut) {
            // a pick of the '#' shortcut menu: an item code, not a key
            this.app.runShortcut(keyCode);
            return;
        }
        if (this.modalKind != 0) {
            if (keyCode == 8 && this.modalKind == 3 && this.modalItem != null
                    && this.modalItem.handleKeyPress(keyCode, 0)) {
                // fire on a field of the dialog's form edits it
                this.requestFullRepaint();
            } else if (keyCode == -6 || keyCode == 8 || keyCode == 53) {
                this.dispatchCommand(this.leftCommand);
            } else if (keyCode == -7) {
                this.dispatchCommand(this.rightCommand);
            } else if (this.modalKind == 3 && this.modalItem != null) {
                this.modalItem.handleKeyPress(keyCode, 0);
                this.requestFullRepaint();
            }
            return;
        }
        // An open menu takes every key, the soft keys included, before the window acts on them.
        if (this.activePopup != null && this.activePopup.active == 1) {
            this.activePopup.handleKey(keyCode);
            return;
        }
        if (this.overlay != null && this.overlay.active == 1) {
            this.overlay.handleKey(keyCode);
            return;
        }
        if (keyCode == -6) {
            this.dispatchCommand(this.leftCommand);
            return;
        }
        if (keyCode == -7) {
            this.dispatchCommand(this.rightCommand);
            return;
        }
        Widget page = this.getSelectedResolved();
        // Codes below -1000 bypass the page and go to shortcuts. A key the page consumes runs no
        // shortcut.
        if (keyCode >= -1000 && page != null && page.interpreter != null && page.handleKeyPress(keyCode, 0)) {
            this.requestFullRepaint();
            return;
        }
        // key shortcuts of MenuCanvas: a digit or '*' runs the item that holds the key; '#' opens
        // the shortcut menu, where the next key picks the '#' combination
        if (keyCode == 35) {
            this.app.openShortcutMenu(this);
        } else if (keyCode <= -1001) {
            this.app.runShortcut(keyCode);
        } else if (keyCode == 42 || (keyCode >= 48 && keyCode <= 57)) {
            this.app.runShortcut(MenuCanvas.encodeKey(keyCode, false));
        }
    }

    // a confirmation whose text comes from the screen; OK sends (code, arg) to the screen
    public final boolean showCodedNotice(final byte type, final byte code, final Object arg) {
        // Returning false keeps a screen from reopening the notice it is answering.
        if (this.answering && this.answeringCode == code) {
            return false;
        }
        String[] lines = this.host != null ? this.host.getOptionLabels(code) : null;
        if (lines == null) {
            lines = new String[0];
        }
        this.openModal(1, lines, Strings.get(26), Strings.get(8));
        // Set after openModal, which resets code and arg.
        this.modalCode = code;
        this.modalArg = arg;
        return true;
    }

    public final void showErrorMessage(final String[] lines) {
        this.openModal(2, lines, Strings.get(26), null);
    }

    public final void showTwoChoice(final String title, final String text, final Object arg, final int code) {
        this.openModal(2, new String[] { title, text }, Strings.get(26), null);
    }

    // a form in a dialog: OK sends okCode to the screen, Cancel sends cancelCode (-1 = nothing)
    public final void showDialog(final Widget form, final Object a, final Object b, final String okLabel,
            final byte okCode, final Object c, final String cancelLabel, final byte cancelCode, final Object d) {
        this.modalItem = form;
        if (form != null) {
            form.context = this;
        }
        this.openModal(3, null, okLabel, cancelLabel);
        this.modalCode = okCode;
        this.modalCancelCode = cancelCode;
        this.modalArg = form;
    }

    private void openModal(final int kind, final String[] lines, final String okLabel, final String cancelLabel) {
        // Only the first modal saves the keys, so a modal opened over another still restores the
        // page's own commands.
        if (this.modalKind == 0) {
            this.savedLeft = this.leftCommand;
            this.savedRight = this.rightCommand;
        }
        this.modalKind = kind;
        this.modalLines = lines;
        this.modalCode = 0;
        this.modalCancelCode = -1;
        this.modalArg = null;
        this.okCommand = new Command2(okLabel, (short) -1);
        this.cancelCommand = cancelLabel == null ? null : new Command2(cancelLabel, (short) -1);
        this.leftCommand = this.okCommand;
        // With no cancel label, both soft keys confirm.
        this.rightCommand = this.cancelCommand != null ? this.cancelCommand : this.okCommand;
        this.requestFullRepaint();
    }

    private void answerModal(final boolean ok) {
        int kind = this.modalKind;
        byte code = ok ? this.modalCode : this.modalCancelCode;
        Object arg = this.modalArg;
        // State is cleared before the screen is called, so the screen can open a new modal from
        // handleCommand.
        this.modalKind = 0;
        this.modalLines = null;
        this.leftCommand = this.savedLeft;
        this.rightCommand = this.savedRight;
        // A coded notice reaches the screen only on OK, and a dialog only when its code is not -1.
        // Messages never reach it.
        if (this.host != null && (kind == 1 && ok || kind == 3 && code != -1)) {
            this.answering = true;
            this.answeringCode = code;
            try {
                if (kind == 3 && code == -99 && this.host instanceof DownloadScreen) {
                    // the netdisk rename form: DownloadScreen reads it from modalItem
                    ((DownloadScreen) this.host).applyFileName();
                } else {
                    this.host.handleCommand(code, arg);
                }
            } finally {
                // The flag is cleared even if the screen throws.
                this.answering = false;
            }
        }
        // Cleared only after the call, because the rename path reads the form from modalItem.
        this.modalItem = null;
        this.app.refreshScreen();
    }

    public final boolean isModalOpen() {
        return this.modalKind != 0;
    }

    // fills the focused field of the shown page
    public final void setText(final String text) {
        Widget page = this.getSelectedResolved();
        if (page != null) {
            // Null text empties the field.
            page.setCurrentChars(text == null ? new char[0] : text.toCharArray());
            this.requestFullRepaint();
        }
    }

    // moves the focus of the page like a key (8 = fire on the focus)
    public final void moveFocus(final int key) {
        Widget page = this.getSelectedResolved();
        if (page != null) {
            page.handleKeyPress(key, 0);
            this.requestFullRepaint();
        }
    }

    public final boolean isBusy() {
        return this.busy;
    }

    final void setBusy(final boolean busy) {
        this.busy = busy;
        this.requestLightRepaint();
    }

    // the history index one step forward (1) or back (-1), or -1
    public final int findNextIndex(final int dir) {
        int target = this.index + dir;
        if (this.index < 0 || target < 0 || target >= this.history.size()) {
            return -1;
        }
        return target;
    }

    public final boolean isItemReady() {
        Widget page = this.getSelectedResolved();
        return page != null && page.isLoaded();
    }

    public final boolean canOpenMenu(final boolean force) {
        // force wins. Otherwise a page must be shown with no modal open.
        return force || this.getSelectedResolved() != null && this.modalKind == 0;
    }

    public final boolean isSubPageOpen() {
        return this.modalKind == 3;
    }

    public final void requestFullRepaint() {
        // The same request setCommands sends.
        this.app.notifyKey(62);
    }

    public final void requestLightRepaint() {
        this.app.notifyKey(16);
    }

    // closes the window (and the menus over it)
    public final void dispose() {
        if (this.overlay != null && this.overlay.active == 1) {
            this.overlay.close();
        }
        if (this.activePopup != null && this.activePopup.active == 1) {
            this.activePopup.close();
        }
        this.app.removeWindow(this);
    }

    // puts the window's current geometry on a page before content is written
    public static void applyLayout(final Widget widget) {
        widget.setPendingAll(AppConfig.contentTop, AppConfig.screenWidth, AppConfig.screenHeight);
        widget.setSize(AppConfig.screenWidth, AppConfig.screenHeight);
        widget.setMinWidthOnly(AppConfig.screenWidth);
    }

    // writes a custom row record (kinds 48-63); its value goes to widget.constants, and the body
    // keeps the index where SENTINEL_BYTES finds it
    public static void addEntry(final Widget widget, final int tag, final int width, final int height,
            final Object value) {
        if (widget.counters == null) {
            // Created on first use with four slots.
            widget.counters = new int[4];
        }
        byte[] data = widget.allocRecord(2, widget.counters);
        data[0] = (byte) tag;
        Block.writeBounds(data, 5, width, height);
        // The index is the constants size before the add, so it equals the value's position. With
        // 3 constants the body holds 3 and the value lands at 3.
        IoUtils.writeShort(data, widget.counters[0], (short) widget.constants.size());
        widget.constants.addElement(value);
        widget.appendObject(data);
    }

    // the page, the menus over it and its confirmation
    final void paint(final Painter painter) {
        Graphics g = painter.graphics;
        int width = AppConfig.screenWidth;
        int[] colors = Resources.colors;
        Font font = g.getFont();
        int fontH = font.getHeight();
        g.setClip(0, 0, width, AppConfig.fullHeight);
        g.setColor(AppConfig.defaultColor);
        g.fillRect(0, AppConfig.contentTop, width, AppConfig.screenHeight);
        // An open dialog paints its form in place of the page.
        Widget page = this.modalKind == 3 && this.modalItem != null ? this.modalItem : this.getSelectedResolved();
        if (page != null) {
            // the page paints in its own coordinates: its viewport (originY, scrollY, width,
            // height) lands at the top of the content area
            int dx = -page.originY;
            int dy = page.pendingY - page.scrollY;
            g.translate(dx, dy);
            try {
                Vector rects = new Vector();
                rects.addElement(new int[] { page.originY, page.scrollY, page.width, page.height });
                page.render(painter, rects, true);
                page.drawOverlay(painter);
            } catch (RuntimeException e) {
            } finally {
                // translate is relative, so subtracting the current offset returns to the origin.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
        }
        g.setClip(0, 0, width, AppConfig.fullHeight);
        // title bar
        g.setColor(colors[43]);
        g.fillRect(0, 0, width, AppConfig.contentTop);
        String title = page != null ? page.getTitle() : null;
        if (title != null) {
            g.setColor(colors[45]);
            // Centred in the title bar: contentTop 24 and fontH 12 give y 6.
            g.drawString(title, 2, (AppConfig.contentTop - fontH) >> 1, Graphics.TOP | Graphics.LEFT);
        }
        if (this.busy) {
            g.setColor(colors[46]);
            g.fillRect(width - 6, 2, 4, AppConfig.contentTop - 4);
        }
        // soft keys
        int barY = AppConfig.contentBottom;
        int barH = AppConfig.fullHeight - barY;
        g.setColor(colors[43]);
        g.fillRect(0, barY, width, barH);
        g.setColor(colors[45]);
        int textY = barY + ((barH - fontH) >> 1);
        if (this.leftCommand != null && this.leftCommand.label != null) {
            g.drawString(this.leftCommand.label, 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (this.rightCommand != null && this.rightCommand.label != null) {
            g.drawString(this.rightCommand.label, width - 2, textY, Graphics.TOP | Graphics.RIGHT);
        }
        // menus over the page
        if (this.activePopup != null && this.activePopup.active == 1) {
            paintMenu(painter, this.activePopup);
        }
        // An overlay that is also the popup is painted only once.
        if (this.overlay != null && this.overlay != this.activePopup && this.overlay.active == 1) {
            paintMenu(painter, this.overlay);
        }
        // confirmation box
        if (this.modalKind == 1 || this.modalKind == 2) {
            String[] lines = this.modalLines == null ? new String[0] : this.modalLines;
            // One row per line plus one, then 8 px of padding. Two lines with fontH 12 give 3 * 14
            // + 8 = 50, ending 4 px above the soft key bar.
            int boxH = (lines.length + 1) * (fontH + 2) + 8;
            int boxY = AppConfig.contentBottom - boxH - 4;
            g.setColor(colors[26]);
            g.fillRect(4, boxY, width - 8, boxH);
            g.setColor(colors[28]);
            // drawRect covers w + 1 pixels, so width - 9 ends at the same right edge as the fill.
            g.drawRect(4, boxY, width - 9, boxH - 1);
            g.setColor(colors[33]);
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    g.drawString(lines[i], 8, boxY + 4 + i * (fontH + 2), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    static void paintMenu(final Painter painter, final MenuView menu) {
        painter.save();
        try {
            if (Resources.menuStyle == 1) {
                menu.open(painter);
            } else {
                menu.paint(painter);
            }
        } catch (RuntimeException e) {
        }
        // Outside the try, so the painter is restored after a RuntimeException in the menu.
        painter.restore();
    }
}
