/*
 * Maintains a tree of bookmarks and folders in the static items vector, shows one folder at a time
 * in a Widget, and writes the whole tree to storage after every change. Entries link to their
 * folder through parentId, with -1 as the root. Kind bit 0x1 marks a folder, 0x10 a
 * direct-connection bookmark, flag 8 a locked entry and flag 2 the '..' row built by populate;
 * once loaded, slot 0 of items is a placeholder that scans skip. Navigation rebuilds the view
 * through navigateToId, openFolder and populate, while add, edit and move forms are written into a
 * widget whose url names the form, and onCommand reads the submitted fields back on addCommand. In
 * mode 4 the screen draws into its own widget and options menu; other modes go through the
 * PageWindow's popup and show a fresh widget that releaseWidget later disposes. Static helpers
 * serialize the tree, import records from a decoded compressed buffer and export them as
 * backtick-separated text.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FavorPage extends BaseScreen
{
    /**
     * Submit command for every form this screen builds; onCommand tells the forms apart by the
     * widget url.
     */
    private Command2 addCommand;
    private Command2 cancelCommand;
    /**
     * Created only in mode 2, where it takes the left soft key and makes onCommand open the
     * selected entry instead of a menu.
     */
    private Command2 backCommand;
    /**
     * Set by persistItems and never cleared; finishAndRefresh uses it to tell the app that the
     * stored list changed while this screen was open.
     */
    private boolean dirty;
    /**
     * Shared by all instances and by the static import and export helpers. The order of entries
     * here is the order they appear within their folder.
     */
    public static Vector items;
    /**
     * Last id handed out: new entries increment it before taking it, and it is stored right after
     * the entry count so ids keep rising across reloads.
     */
    private static short nextId;
    /**
     * 4 selects main mode (see isMainMode); 2 adds backCommand and makes submit and cancel close
     * the window instead of reloading the folder; any other value is the non-main mode with the
     * options menu.
     */
    private int mode;
    private MenuView menu;
    /**
     * Tells populate whether to reselect the row whose hash is in lastHash: 0 and -1 allow it, 1
     * blocks it. setSelectionKind sets it from the action code.
     */
    private byte matchMode;
    /**
     * Text decoded by appendBuffer, accumulated across calls until restoreFromBuffer parses and
     * clears it.
     */
    private static StringBuffer pendingBuffer;
    
    /**
     * Defaults to mode 2.
     */
    public FavorPage(final AppConfig appContext, final PageWindow pageWindow) {
        this(appContext, pageWindow, 2);
    }
    
    /**
     * n becomes mode and decides which commands and menus exist. Only modes other than 2 get an
     * options menu from buildMenu, which leftCommand opens through currentMenu; mode 2 puts
     * backCommand on the left.
     */
    public FavorPage(final AppConfig appContext, final PageWindow pageWindow, final int n) {
        super(appContext, pageWindow);
        this.addCommand = null;
        this.cancelCommand = null;
        this.backCommand = null;
        this.dirty = false;
        this.mode = 0;
        this.menu = null;
        this.matchMode = 0;
        this.mode = n;
        this.leftCommand = new Command2(Strings.get(3), (short)(-1));
        this.rightCommand = new Command2(Strings.get(8), (short)(-1));
        this.addCommand = new Command2(Strings.get(26), (short)(-1));
        this.cancelCommand = new Command2(Strings.get(8), (short)(-1));
        // In main mode the right command is passed as null; setCommands then substitutes
        // app.defaultCommand.
        if (this.mode == 4) {
            this.buildMenu();
            this.setCommands(this.leftCommand, null);
        }
        else if (this.mode != 2) {
            this.buildMenu();
            this.setCommands(this.leftCommand, this.rightCommand);
        }
        else {
            this.backCommand = new Command2(Strings.get(29), (short)(-1));
            this.setCommands(this.backCommand, this.rightCommand);
        }
        // Per-entry menu opened by openWidgetMenu in main mode. The byte after each label is the
        // code handleCommand receives; the row added with code 0 is passed as the parent of the
        // two rows after it, and code 0 matches no case in handleCommand.
        this.menu = new MenuView(10, -120, this.app, (byte)0);
        this.menu.addItem(Strings.get(35), (byte)6, null);
        this.menu.addItem(Strings.get(13), (byte)11, null);
        this.menu.addItem(Strings.get(18), (byte)12, null);
        this.menu.addItem(Strings.get(14), (byte)13, null);
        this.menu.addItem(Strings.get(15), (byte)14, null);
        final MenuItem addItem = this.menu.addItem(Strings.get(39), (byte)0, null);
        this.menu.addItem(Strings.get(406), (byte)8, addItem);
        this.menu.addItem(Strings.get(407), (byte)9, addItem);
        this.menu.addItem(Strings.get(40), (byte)35, null);
    }
    
    private final boolean isMainMode() {
        return this.mode == 4;
    }
    
    /**
     * In main mode a pair headed by app.mainCommand belongs to the page and is forwarded there,
     * and a leftCommand pair without a real right command gets app.defaultCommand on the right.
     * Outside main mode the pair goes to the window, and nothing happens while window is null.
     */
    public final void setCommands(Command2 left, Command2 right) {
        if (this.isMainMode()) {
            if (left == this.app.mainCommand) {
                this.currentPage().setCommands(left, right);
                return;
            }
            if (left == this.leftCommand && (right == null || right == this.app.defaultCommand)) {
                right = this.app.defaultCommand;
            }
            super.setCommands(left, right);
        }
        else if (this.window != null) {
            this.window.setCommands(left, right);
        }
    }
    
    /**
     * Main mode uses the menu built by buildMenu; other modes use whatever popup the window
     * currently holds.
     */
    private final MenuView currentMenu() {
        if (this.isMainMode()) {
            return this.optionsMenu;
        }
        return this.window.activePopup;
    }
    
    private final PageWindow currentPage() {
        if (this.isMainMode()) {
            return this.app.getCurrentPage();
        }
        return this.window;
    }
    
    /**
     * Outside main mode the row state comes from the window's selected widget, so form values and
     * the target row are read from whatever the window currently shows.
     */
    private Widget currentWidget() {
        if (this.isMainMode()) {
            return this.widget;
        }
        return this.currentPage().getSelectedResolved();
    }
    
    /**
     * Returns the widget the next form or folder view is written into. Main mode reuses this
     * screen's widget and bumps its revision; other modes get a new widget that stays hidden until
     * attachWidget shows it, so callers run acquire, write, then attach.
     */
    private final Widget acquireWidget() {
        if (this.isMainMode()) {
            this.widget.revision++;
            return this.widget;
        }
        return Widget.createDefault();
    }
    
    private final void attachWidget(final Widget widget) {
        if (!this.isMainMode()) {
            this.window.showWidget(widget);
        }
    }
    
    /**
     * Only in main mode: clears and refreshes the shared widget and sizes it to full screen width
     * and the content area between AppConfig.contentTop and contentBottom before anything is
     * written. Other modes skip this because acquireWidget already gave them a new widget.
     */
    private final void prepareWidget() {
        if (this.isMainMode() && this.widget != null) {
            this.widget.release(true);
            this.widget.refresh();
            this.widget.usageFlags |= 0x6;
            this.widget.setFlagBit(9);
            this.widget.setPendingAll(AppConfig.contentTop, AppConfig.screenWidth, AppConfig.contentBottom - AppConfig.contentTop);
            this.widget.setSize(AppConfig.screenWidth, AppConfig.contentBottom - this.widget.pendingY);
            this.widget.enableMaxFlag();
        }
    }
    
    /**
     * Records how the next populate should place the selection. For the listed edit codes it saves
     * the selected row's hash in lastHash and the horizontal scroll in scrollPending; codes 11,
     * 21, 22, 1 and 15 then set matchMode 1 so that hash is not reselected, while 13, 14, 12, 2
     * and 3 set 0. Codes -7, -6 and -1 set -1; any other code changes nothing.
     */
    private void setSelectionKind(final int n) {
        MenuItem selectedEntry = null;
        // Code 12 skips the lookup: the delete path calls this after removing the entry, with
        // lastHash already holding a neighbour's hash, and a fresh lookup on the stale row would
        // overwrite it.
        if (n != 12) {
            selectedEntry = this.getSelectedEntry();
        }
        if (n == 11 || n == 21 || n == 22 || n == 1 || n == 13 || n == 14 || n == 12 || n == 15 || n == 2 || n == 3) {
            if (n == 11 || n == 21 || n == 22 || n == 1 || n == 53 || n == 15) {
                this.matchMode = 1;
            }
            else {
                this.matchMode = 0;
            }
            if (selectedEntry != null) {
                this.lastHash = selectedEntry.hashCode();
            }
            this.scrollPending = this.widget.scrollX;
        }
        else if (n == -7 || n == -6 || n == -1) {
            this.matchMode = -1;
        }
    }
    
    /**
     * Outside main mode closes the window that showed this screen; main mode keeps its own widget.
     */
    private final void releaseWidget() {
        if (!this.isMainMode()) {
            this.window.dispose();
        }
    }
    
    /**
     * Reloads items and nextId from storage, then shows the root folder.
     */
    public final void load(final Widget widget) {
        this.resetSelection();
        this.openFolder(widget, "/", (short)(-1));
    }
    
    public final void resetSelection() {
        this.selectedId = -1;
        refreshNextId();
    }
    
    /**
     * Writes the rows of folder selectedId into widget in items order: the '..' row first when not
     * at the root, then each direct child, then a button form at the root only. When the widget
     * state has flag 32 the buffers are not reset and the layout is neither finished nor marked.
     */
    public final void populate(final Widget widget) {
        widget.styleFlags |= 0x5;
        final boolean keepLayout = IoUtils.hasFlag(widget.state, 32);
        final boolean b = !keepLayout;
        AppConfig.current().getWindow();
        if (b) {
            widget.initBuffers(true);
        }
        final int size = FavorPage.items.size();
        int n = 0;
        if (this.selectedId != -1) {
            // slot 0 is the ".." entry leading to the parent folder
            final MenuItem menuItem = (MenuItem)FavorPage.items.elementAt(0);
            // The '..' row takes the parent's id so opening it navigates up, and kind 3 combines
            // the folder bit with flag 2, which edit, delete and move reject. findById must find
            // the current folder here, or this throws.
            menuItem.id = findById(this.selectedId).parentId;
            menuItem.parentId = this.selectedId;
            menuItem.kind = 3;
            ++n;
            BadgeHelper.addEntry(widget, 0, 0);
        }
        widget.targetBlock = widget.current;
        for (int i = 1; i < size; ++i) {
            final MenuItem menuItem2 = (MenuItem)FavorPage.items.elementAt(i);
            if (menuItem2.parentId == this.selectedId) {
                BadgeHelper.addEntry(widget, i, n++);
                // Reselects the child whose hash was saved by setSelectionKind; lastHash is
                // cleared so only the first match wins, and count - 1 is the row just added.
                if (this.lastHash == menuItem2.hashCode() && (this.matchMode == -1 || this.matchMode == 0)) {
                    widget.targetBlock = widget.current;
                    widget.targetIndex = widget.current.count - 1;
                    this.lastHash = -1;
                }
            }
        }
        if (this.selectedId == -1) {
            widget.writeTextButton(widget.beginForm(IoUtils.toBytes("ext:e:u:bsc"), 1, 0, null, null), null, Strings.get(34), widget.type);
        }
        // The saved scroll is applied once, only when a target row is set and matchMode allows
        // reselection.
        if (this.scrollPending != -1 && widget.targetBlock != null && widget.targetIndex != -1 && (this.matchMode == -1 || this.matchMode == 0)) {
            widget.scrollY = widget.scrollX = this.scrollPending;
            this.scrollPending = -1;
        }
        // No row was matched: inside a folder with more than one row, row 1 skips '..'; otherwise
        // row 0. For example '..' plus three bookmarks gives count 4 and selects the first
        // bookmark.
        if (widget.targetBlock != null && widget.targetIndex == -1) {
            if (widget.targetBlock.count > 1 && this.selectedId != -1) {
                widget.selectedIndex = 1;
                widget.targetIndex = 1;
            }
            else {
                widget.selectedIndex = 0;
                widget.targetIndex = 0;
            }
        }
        // Layout and the target mark are produced only when the buffers were reset above.
        if (b) {
            widget.finishLayout(true);
            widget.interpreter.markAt(widget.targetBlock, widget.targetIndex, 0);
        }
    }
    
    /**
     * Sets the folder state before populate reads it. Any exception is swallowed, leaving whatever
     * was written so far; the title carries the path except at the root.
     */
    private void openFolder(final Widget widget, final String url, final short selectedId) {
        this.prepareWidget();
        this.currentPath = url;
        this.selectedId = selectedId;
        try {
            widget.setUrl("ext:bmk");
            widget.setTitle(IoUtils.appendLabel(Strings.get(6), " " + ((this.selectedId == -1) ? "" : this.currentPath)));
            this.populate(widget);
        }
        catch (final Exception ex) {}
    }
    
    /**
     * Linear search that starts at 1, because populate reuses slot 0 as the '..' row with the
     * parent's id and it would otherwise be found in the parent's place. Returns null for an
     * unknown id; callers that dereference the result rely on the id existing.
     */
    private static MenuItem findById(final int n) {
        final Vector vector = FavorPage.items;
        for (int size = vector.size(), i = 1; i < size; ++i) {
            final MenuItem menuItem;
            if ((menuItem = (MenuItem)vector.elementAt(i)).id == n) {
                return menuItem;
            }
        }
        return null;
    }
    
    /**
     * Direct children of folder n in list order; never null, empty when there are none.
     */
    private static MenuItem[] childrenOf(final int n) {
        final int size = FavorPage.items.size();
        final Vector vector = new Vector<MenuItem>();
        for (int i = 1; i < size; ++i) {
            final MenuItem menuItem;
            if ((menuItem = (MenuItem)FavorPage.items.elementAt(i)).parentId == n) {
                vector.addElement(menuItem);
            }
        }
        final MenuItem[] array = new MenuItem[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    /**
     * Select field 'cl' for the add-bookmark form: the first option is the root with value -1,
     * then one option per folder, with the current folder preselected. onCommand parses the chosen
     * value as the new entry's parent.
     */
    private void writeCatalogList(final Widget widget) {
        widget.writeLabeled(0, "cl", widget.type, false);
        widget.writeNamed(Strings.get(31), "-1", false);
        for (int size = FavorPage.items.size(), i = 1; i < size; ++i) {
            boolean selected = false;
            final MenuItem menuItem;
            if (((menuItem = (MenuItem)FavorPage.items.elementAt(i)).kind & 0x1) == 0x1) {
                if (menuItem.id == this.selectedId) {
                    selected = true;
                }
                widget.writeNamed(menuItem.label, String.valueOf(menuItem.id), selected);
            }
        }
        widget.endSelect(0);
    }
    
    /**
     * n picks the form: 0 add bookmark, 1 add folder, 2 edit bookmark, 3 edit folder, 4 add
     * bookmark with the direct flag. The url suffix names the form for onCommand, and the fields
     * are 'n' name, 'v' url, 'cl' folder, 'i' id and 'w' direct flag. An unknown n leaves the
     * suffix null, giving 'ext:bmknull', which no onCommand branch matches. Exceptions are
     * swallowed.
     */
    private void writeEditForm(final Widget widget, int n, final String title, final String url, final int id) {
        this.prepareWidget();
        try {
            String suffix = null;
            final String prefix = "ext:bmk";
            widget.initBuffers(true);
            boolean b = false;
            switch (n) {
                case 4: {
                    // add a bookmark flagged as direct connection
                    b = true;
                    // Falls through to case 0 with n reset, so every later n == 0 test also holds
                    // for this form.
                    n = 0;
                }
                case 0: {
                    widget.setTitle(Strings.get(10));
                    widget.writeChars(Strings.get(23).toCharArray());
                    suffix = "-add-bookmark";
                    break;
                }
                case 1: {
                    widget.setTitle(Strings.get(11));
                    widget.writeChars(Strings.get(11).toCharArray());
                    suffix = "-add-catalog";
                    break;
                }
                case 2: {
                    widget.setTitle(Strings.get(27));
                    widget.writeChars(Strings.get(24).toCharArray());
                    suffix = "-mod-bookmark";
                    break;
                }
                case 3: {
                    widget.setTitle(Strings.get(28));
                    widget.writeChars(Strings.get(22).toCharArray());
                    suffix = "-mod-catalog";
                    break;
                }
                default: {
                    break;
                }
            }
            widget.setUrl(prefix + suffix);
            final Widget widget2 = widget;
            widget2.styleFlags |= 0x7;
            widget.newLine();
            widget.writeTextSprite(0, "n", null, title, null, widget.type, 1, 1024, -1, 1, 0, false);
            // Only bookmark forms carry a url; the folder picker goes on the add form only, since
            // existing entries are moved through the separate list-catalog form.
            if (n == 0 || n == 2) {
                // A url that UrlParser treats as special is written as a hidden field, without the
                // url label and text box.
                if (IoUtils.isNotEmpty(url) && UrlParser.isSpecialUrl(url)) {
                    widget.writeHiddenFieldText(0, "v", null, url);
                }
                else {
                    widget.writeChars(Strings.get(25).toCharArray());
                    widget.newLine();
                    widget.writeTextSprite(0, "v", null, url, null, widget.type, 1, 1024, -1, 1, 0, false);
                }
                if (n == 0) {
                    widget.newLine();
                    widget.writeChars(Strings.get(22).toCharArray());
                    widget.newLine();
                    this.writeCatalogList(widget);
                }
            }
            // Edit forms carry the entry id so onCommand can find the item to change.
            if (n == 2 || n == 3) {
                widget.writeHiddenFieldText(0, "i", null, String.valueOf(id));
            }
            // onCommand only tests 'w' for presence, so any value sets 0x10.
            if (b) {
                widget.writeHiddenFieldText(0, "w", null, "1");
            }
            widget.finishLayout(true);
        }
        catch (final Exception ex) {}
    }
    
    public final void goRoot() {
        this.navigateToId((short)(-1));
    }
    
    private void reloadCurrent() {
        this.navigateToId(this.selectedId);
    }
    
    /**
     * Builds the path by walking parentIds up from the target and pushing labels, then popping
     * them so the root-most folder comes first. For folder B (id 7) inside A (id 3, parent -1),
     * the stack gets B then A and the path becomes '/A/B/'. The walk stops at -1 or an unknown id,
     * so parent chains must reach one of them; a cycle would never end.
     */
    private void navigateToId(final short selectedId) {
        this.selectedId = selectedId;
        String path = "/";
        final Stack<String> stack = new Stack<String>();
        MenuItem byId;
        for (short current = this.selectedId; current != -1 && (byId = findById(current)) != null; current = byId.parentId) {
            stack.push(byId.label);
        }
        while (stack.size() != 0) {
            final String label = stack.pop();
            path = path + label + "/";
        }
        this.currentPath = path;
        // Acquire, fill, then attach, as acquireWidget requires; commands are reset afterwards
        // because a form may have left add and cancel on the soft keys.
        final Widget acquireWidget = this.acquireWidget();
        this.openFolder(acquireWidget, this.currentPath, this.selectedId);
        this.attachWidget(acquireWidget);
        if (this.isMainMode()) {
            this.setCommands(this.leftCommand, null);
        }
        else if (this.mode != 2) {
            this.setCommands(this.leftCommand, this.rightCommand);
        }
        else {
            this.setCommands(this.backCommand, this.rightCommand);
        }
        this.currentPage().requestFullRepaint();
    }
    
    /**
     * Public entry for showing an add form with optional prefilled title and url; formType follows
     * writeEditForm. The form comes back through addCommand in onCommand.
     */
    public final void addItem(final int formType, final String title, final String url) {
        final Widget acquireWidget = this.acquireWidget();
        this.writeEditForm(acquireWidget, formType, title, url, -1);
        this.attachWidget(acquireWidget);
        this.setCommands(this.addCommand, this.cancelCommand);
        acquireWidget.restoreFocus(true, -1);
    }
    
    /**
     * True when folder n is a strict ancestor of entry id. Climbing from C (id 9, parent 7) to B
     * (id 7, parent 3) finds parent 3, so isDescendant(3, 9) is true; an entry whose parent is -1
     * gives false at once. Every id on the way must exist, since findById's result is
     * dereferenced.
     */
    private static boolean isDescendant(final int n, int id) {
        boolean b = false;
        MenuItem menuItem;
        while ((menuItem = findById(id)).parentId != -1) {
            if (menuItem.parentId == n) {
                b = true;
                break;
            }
            id = menuItem.parentId;
        }
        return b;
    }
    
    /**
     * Maps the target row back to its MenuItem. Entry rows start with byte 59; the position of
     * PageWindow.SENTINEL_BYTES in the row indexes widget.constants, whose element holds the index
     * into items in its first slot. Other rows, such as the root button, and indexes outside items
     * give null.
     */
    public final MenuItem getSelectedEntry() {
        final Widget currentWidget;
        final byte[] bytesAt = Widget.getBytesAt((currentWidget = this.currentWidget()).targetBlock, currentWidget.targetIndex);
        if (bytesAt == null || bytesAt[0] != 59) {
            return null;
        }
        final int index = Block.indexOfPattern(bytesAt, PageWindow.SENTINEL_BYTES, 0);
        final int itemIndex;
        if ((itemIndex = (Integer)((Object[])currentWidget.constants.elementAt(index))[0]) >= 0 && itemIndex < FavorPage.items.size()) {
            return (MenuItem)FavorPage.items.elementAt(itemIndex);
        }
        return null;
    }
    
    /**
     * Static paint callback for one row: o is the Object[] of item index and row number, array
     * holds the row's box. Returns false when there is nothing to draw, otherwise paints
     * background, icon and truncated label.
     */
    public static final boolean drawEntry(final Painter painter, final Widget widget, final byte[] array, final Object o) {
        if (o == null) {
            return false;
        }
        final int itemIndex = (Integer)((Object[])o)[0];
        final int row = (Integer)((Object[])o)[1];
        final MenuItem menuItem = (MenuItem)FavorPage.items.elementAt(itemIndex);
        if (array == null || menuItem == null) {
            return false;
        }
        final int x = Block.readX(array, 1);
        final int y = Block.readY(array, 1);
        final int height = Block.readY(array, 5);
        final int width = Block.readX(array, 5);
        if (!Resources.isSimpleMode()) {
            // alternate row background
            painter.setColor((row % 2 == 0) ? Resources.colors[308] : Resources.colors[309]);
            painter.fillRect(x, y, width, height);
        }
        // Centres a 15-pixel icon: with height 25 the icon starts 5 pixels below y.
        final int iconY = y + (height - 15 >> 1);
        Image image = null;
        // Image 27 for the '..' row (folder bit plus flag 2), 26 for other folders, 28 for
        // bookmarks.
        if ((menuItem.kind & 0x1) == 0x1) {
            if (IoUtils.hasFlag(menuItem.kind, 2)) {
                image = Resources.getImage(27);
            }
            else {
                image = Resources.getImage(26);
            }
        }
        else if ((menuItem.kind & 0x1) == 0x0) {
            image = Resources.getImage(28);
        }
        if (image != null) {
            painter.drawImage(image, x, iconY, 20);
        }
        painter.setColor(Resources.colors[245]);
        // An empty label is replaced on the item itself, so it stays ' ' and is stored that way
        // the next time items are saved.
        if (IoUtils.isEmpty(menuItem.label)) {
            menuItem.label = " ";
        }
        painter.setFont(widget.type);
        // Text starts 15 pixels right of the row's left edge and loses the same width, ending in
        // '...' when it does not fit.
        final int textX = x + 13 + 2;
        final int textY = y;
        final int textWidth = width - 13 - 2;
        final int textHeight = height;
        painter.drawTruncated(menuItem.label, textX, textY, textWidth, textHeight, 1, 2, "...", true, 0);
        return true;
    }
    
    /**
     * leftCommand opens the options menu. rightCommand closes an open menu, else moves up one
     * folder, else at the root closes the screen. addCommand submits whichever form the widget url
     * names and, after a handled change, reloads the folder or in mode 2 closes the screen. Other
     * commands go to the page.
     */
    public final void onCommand(final Command2 command2) {
        if (command2 == null) {
            return;
        }
        if (command2 == this.leftCommand) {
            this.currentMenu().open(this.currentPage());
            this.currentPage().requestFullRepaint();
            return;
        }
        if (command2 == this.rightCommand) {
            if (this.currentMenu() != null && this.currentMenu().active == 1) {
                this.currentMenu().close();
                this.currentPage().requestFullRepaint();
                return;
            }
            // Inside a folder, back means its parent; findById must find the current folder.
            if (this.selectedId != -1) {
                this.navigateToId(findById(this.selectedId).parentId);
                return;
            }
            this.finishAndRefresh();
            this.app.refreshScreen();
            return;
        }
        else {
            if (command2 == this.addCommand) {
                final Widget currentWidget;
                final String[][] rawData = (currentWidget = this.currentWidget()).interpreter.getValues();
                final MenuItem e = new MenuItem();
                if (currentWidget.url.equals("ext:bmk-add-bookmark")) {
                    // Name and url are required; a failed 'cl' parse leaves the bookmark in the
                    // root.
                    final String name = FormValues.get(rawData[0], rawData[1], "n");
                    final String link = FormValues.get(rawData[0], rawData[1], "v");
                    final String direct = FormValues.get(rawData[0], rawData[1], "w");
                    int catalogId = -1;
                    try {
                        catalogId = Integer.parseInt(FormValues.get(rawData[0], rawData[1], "cl"));
                    }
                    catch (Exception ex) {}
                    if (name == null || name.length() == 0 || link == null || link.length() == 0) {
                        this.app.showNotice(Strings.get(33));
                        return;
                    }
                    e.label = name;
                    e.data = link;
                    e.kind = 4;
                    if (direct != null) {
                        final MenuItem menuItem = e;
                        menuItem.kind |= 0x10;
                    }
                    // The id is taken before the duplicate check, so the replacement made by case
                    // 33 also carries a new id.
                    ++FavorPage.nextId;
                    e.id = FavorPage.nextId;
                    e.parentId = (short)catalogId;
                    final MenuItem sibling;
                    // A bookmark with the same label already in that folder is not added twice:
                    // handleCommand 33 puts the new one in the old one's position, subject to
                    // showCodedNotice.
                    if ((sibling = findSibling(e, e.parentId)) != null) {
                        this.handleCommand((byte)33, new MenuItem[] { sibling, e });
                        this.app.refreshScreen();
                        return;
                    }
                    this.addEntry(e);
                }
                else if (currentWidget.url.equals("ext:bmk-add-catalog")) {
                    final String name;
                    if ((name = FormValues.get(rawData[0], rawData[1], "n")) == null || name.length() == 0) {
                        this.app.showNotice(Strings.get(33));
                        return;
                    }
                    e.label = IoUtils.encodeText(name);
                    e.data = "";
                    e.kind = 5;
                    ++FavorPage.nextId;
                    e.id = FavorPage.nextId;
                    // New folders go into the folder being shown; a duplicate name there is
                    // refused with a notice and nothing is saved.
                    e.parentId = this.selectedId;
                    if (findSibling(e, e.parentId) != null) {
                        this.app.showNotice(Strings.get(41));
                        return;
                    }
                    this.addEntry(e);
                }
                else if (currentWidget.url.equals("ext:bmk-mod-bookmark")) {
                    final String name = FormValues.get(rawData[0], rawData[1], "n");
                    final String link = FormValues.get(rawData[0], rawData[1], "v");
                    if (name == null || name.length() == 0 || link == null || link.length() == 0) {
                        this.app.showNotice(Strings.get(33));
                        return;
                    }
                    // The hidden 'i' field written by writeEditForm names the entry; the edit is
                    // made in place and keeps its position and parent.
                    final MenuItem byId;
                    (byId = findById(Integer.parseInt(FormValues.get(rawData[0], rawData[1], "i")))).label = name;
                    byId.data = link;
                    this.persistItems();
                }
                else if (currentWidget.url.equals("ext:bmk-mod-catalog")) {
                    final String name;
                    if ((name = FormValues.get(rawData[0], rawData[1], "n")) == null || name.length() == 0) {
                        this.app.showNotice(Strings.get(33));
                        return;
                    }
                    findById(Integer.parseInt(FormValues.get(rawData[0], rawData[1], "i"))).label = name;
                    this.persistItems();
                }
                else if (currentWidget.url.equals("ext:bmk-list-catalog")) {
                    // Move form built by handleCommand 15: 'catalog' holds the chosen folder id
                    // and 'id' the entry being moved.
                    final String idText = FormValues.get(rawData[0], rawData[1], "id");
                    final String catalogText;
                    if ((catalogText = FormValues.get(rawData[0], rawData[1], "catalog")) != null) {
                        final String s = catalogText;
                        final int itemId = IoUtils.parseInt(idText);
                        final int targetId = IoUtils.parseInt(s);
                        final MenuItem item;
                        final MenuItem sibling;
                        // If the target already holds an entry of the same label and type other
                        // than this one, handleCommand 34 removes that one and moves this entry
                        // into the target. If none exists, the entry is reparented and the target
                        // folder is shown; if the match is the entry itself, it is already there
                        // and the flow falls through to the reload.
                        if ((sibling = findSibling(item = findById(itemId), targetId)) != null && item != sibling) {
                            this.handleCommand((byte)34, new MenuItem[] { sibling, item });
                            this.app.refreshScreen();
                            return;
                        }
                        if (sibling == null) {
                            this.setDefaultParent(itemId, targetId);
                            this.navigateToId((short)targetId);
                            return;
                        }
                    }
                    else {
                        // No folder was chosen, so this is treated as cancel.
                        this.onCommand(this.cancelCommand);
                    }
                }
                // Reached after any form handled without an early return.
                if (this.mode != 2) {
                    this.reloadCurrent();
                }
                else {
                    this.finishAndRefresh();
                    this.app.refreshScreen();
                }
            }
            else if (command2 == this.cancelCommand) {
                if (this.mode != 2) {
                    this.reloadCurrent();
                }
                else {
                    this.finishAndRefresh();
                    this.app.refreshScreen();
                }
            }
            else if (command2 == this.backCommand) {
                // In mode 2 the left soft key opens the selected entry rather than a menu.
                this.openSelected(false);
            }
            else if (command2 != null) {
                this.currentPage().dispatchCommand(command2);
            }
            return;
        }
    }
    
    /**
     * Outside main mode the window is closed; the app is notified only if anything was saved
     * during this screen's life.
     */
    private final void finishAndRefresh() {
        this.releaseWidget();
        if (this.dirty) {
            this.app.notifyChanged(true);
        }
    }
    
    public final void handleAction(final byte action) {
        this.handleCommand(action, null);
    }
    
    /**
     * Central action dispatcher for menu codes, keys and confirmations. array is read only by
     * codes 33 and 34, as a MenuItem pair of existing entry and replacement or moved entry. Most
     * edit cases need a target row and otherwise leave the switch doing nothing.
     */
    public final void handleCommand(final byte code, final Object array) {
        // 12 and 34 record the selection themselves at the right moment inside their cases.
        if (code != 12 && code != 34) {
            this.setSelectionKind(code);
        }
        final Widget currentWidget = this.currentWidget();
        switch (code) {
            case 1: {
                // Acts like pressing key 8, which opens the selected row.
                this.handleKey(8, new int[1]);
                return;
            }
            case 2: {
                if (currentWidget.targetIndex >= 0) {
                    // 2 and 3 move the entry to the start or end of items, which puts it first or
                    // last in its folder.
                    this.moveItem(-1);
                    this.reloadCurrent();
                    return;
                }
                break;
            }
            case 3: {
                if (currentWidget.targetIndex >= 0) {
                    this.moveItem(1);
                    this.reloadCurrent();
                    return;
                }
                break;
            }
            case 4: {
                // The removal runs only when showCodedNotice returns false; the loop walks
                // downward so a removal never shifts an entry not yet visited, and stops before
                // slot 0.
                if (!this.currentPage().showCodedNotice((byte)(-120), code, null)) {
                    // drop every entry that is not locked
                    for (int i = FavorPage.items.size() - 1; i > 0; --i) {
                        if (!isLocked((MenuItem)FavorPage.items.elementAt(i))) {
                            FavorPage.items.removeElementAt(i);
                        }
                    }
                    this.persistItems();
                    this.navigateToId((short)(-1));
                    return;
                }
                break;
            }
            case 5: {
                this.finishAndRefresh();
                this.app.showUrl("u:bsc");
                return;
            }
            case 6: {
                if (currentWidget.targetIndex >= 0) {
                    this.openSelected(true);
                    return;
                }
                break;
            }
            case 7: {
                this.app.setState((byte)12);
                return;
            }
            case 8: {
                final MenuItem entry;
                // Code 8 shows the entry's label and url in a two-choice box, only for a non-empty
                // url; code 9 hands the url to showUrl.
                if ((entry = this.getSelectedEntry()) != null && !UrlParser.isEmptyUrl(entry.data)) {
                    this.app.getWindow().showTwoChoice(entry.label, entry.data, null, 14);
                    return;
                }
                return;
            }
            case 9: {
                final MenuItem entry = this.getSelectedEntry();
                if (entry != null) {
                    this.app.showUrl(entry.data);
                }
                return;
            }
            case 11: {
                if (currentWidget.targetIndex >= 0) {
                    try {
                        final MenuItem entry;
                        // The '..' row and locked entries cannot be edited. Form type is (kind &
                        // 1) + 2: a folder of kind 5 gives 3, edit folder, and a bookmark of kind
                        // 4 gives 2, edit bookmark.
                        if ((entry = this.getSelectedEntry()) == null || IoUtils.hasFlag(entry.kind, 2)) {
                            return;
                        }
                        final Widget acquireWidget = this.acquireWidget();
                        final MenuItem byId;
                        if ((byId = findById(entry.id)) == null || isLocked(byId) || IoUtils.hasFlag(byId.kind, 2)) {
                            return;
                        }
                        this.writeEditForm(acquireWidget, (entry.kind & 0x1) + 2, entry.label, entry.data, entry.id);
                        this.attachWidget(acquireWidget);
                        this.setCommands(this.addCommand, this.cancelCommand);
                        acquireWidget.restoreFocus(true, -1);
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                break;
            }
            case 12: {
                if (currentWidget.targetIndex >= 0 && !this.currentPage().showCodedNotice((byte)(-120), code, null)) {
                    final MenuItem selectedEntry = this.getSelectedEntry();
                    MenuItem neighbor;
                    // Remembers the next sibling, or the previous one when deleting the last, so
                    // the reload selects it; removeEntry also deletes everything inside a folder.
                    if ((neighbor = findNeighbor(selectedEntry, 1)) == null) {
                        neighbor = findNeighbor(selectedEntry, -1);
                    }
                    if (neighbor != null) {
                        this.lastHash = neighbor.hashCode();
                    }
                    if (selectedEntry != null && !IoUtils.hasFlag(selectedEntry.kind, 2)) {
                        this.removeEntry(selectedEntry.id);
                        this.persistItems();
                    }
                    this.setSelectionKind(code);
                    this.reloadCurrent();
                    return;
                }
                break;
            }
            case 13: {
                if (currentWidget.targetIndex >= 0) {
                    // 13 and 14 swap the entry with the nearest unlocked sibling before or after
                    // it.
                    this.shiftSibling(-1);
                    this.reloadCurrent();
                    return;
                }
                break;
            }
            case 14: {
                if (currentWidget.targetIndex >= 0) {
                    this.shiftSibling(1);
                    this.reloadCurrent();
                    return;
                }
                break;
            }
            case 15: {
                if (currentWidget.targetIndex >= 0) {
                    try {
                        final MenuItem entry;
                        // Builds the list-catalog form read back by onCommand: radio field
                        // 'catalog', with -1 for the root, plus hidden 'id' for the entry. Locked
                        // entries and the '..' row cannot be moved.
                        if ((entry = this.getSelectedEntry()) == null || isLocked(entry) || IoUtils.hasFlag(entry.kind, 2)) {
                            return;
                        }
                        final Widget acquireWidget = this.acquireWidget();
                        final short id = entry.id;
                        final Widget widget = acquireWidget;
                        this.prepareWidget();
                        try {
                            final String prefix = "ext:bmk";
                            final String suffix = "-list-catalog";
                            widget.initBuffers(true);
                            widget.setTitle(Strings.get(22));
                            widget.setUrl(prefix + suffix);
                            widget.styleFlags = 5;
                            final int size = FavorPage.items.size();
                            final byte[] icon = IoUtils.toBytes("ext:li:26");
                            final String field = "catalog";
                            widget.writeRadioText(0, field, "-1", true);
                            widget.writeRecordFlags(icon, null, null, 13, 15, 3);
                            widget.writeChars(Strings.get(31).toCharArray());
                            widget.newLine();
                            final MenuItem movedEntry = findById(id);
                            // list every folder the entry may move to, skipping itself and its own subfolders
                            for (int i = 1; i < size; ++i) {
                                final MenuItem menuItem;
                                // isDescendant is consulted only when the moved entry is a folder,
                                // since a bookmark has nothing below it.
                                if ((menuItem = (MenuItem)FavorPage.items.elementAt(i)).id != id && (menuItem.kind & 0x1) == 0x1 && ((movedEntry.kind & 0x1) != 0x1 || !isDescendant(id, menuItem.id))) {
                                    widget.writeRadioText(0, field, String.valueOf(menuItem.id), false);
                                    widget.writeRecordFlags(icon, null, null, 13, 15, 3);
                                    widget.writeChars(menuItem.label.toCharArray());
                                    widget.newLine();
                                }
                            }
                            widget.writeHiddenFieldText(0, "id", null, String.valueOf(id));
                            widget.finishLayout(true);
                        }
                        catch (Exception ex2) {}
                        this.attachWidget(acquireWidget);
                        this.setCommands(this.addCommand, this.cancelCommand);
                        acquireWidget.restoreFocus(true, -1);
                        return;
                    }
                    catch (Exception ex3) {
                        return;
                    }
                }
                break;
            }
            case 21: {
                this.addItem(0, null, null);
                return;
            }
            case 22: {
                this.addItem(1, null, null);
                return;
            }
            case 31: {
                this.app.setState((byte)11);
                return;
            }
            case 32: {
                this.app.setState((byte)12);
                return;
            }
            case 33: {
                if (!this.currentPage().showCodedNotice((byte)(-120), code, array)) {
                    final MenuItem[] pair;
                    final MenuItem existing = (pair = (MenuItem[])array)[0];
                    final MenuItem replacement = pair[1];
                    // Replaces the existing entry at its own position, so order is kept; the
                    // existing entry must still be in items.
                    FavorPage.items.setElementAt(replacement, FavorPage.items.indexOf(existing));
                    this.persistItems();
                    if (this.mode != 2) {
                        this.reloadCurrent();
                        return;
                    }
                    this.finishAndRefresh();
                    this.app.refreshScreen();
                    return;
                }
                break;
            }
            case 34: {
                if (!this.currentPage().showCodedNotice((byte)(-120), code, array)) {
                    // Merge move: the existing same-named entry in the target is dropped, the
                    // moved entry takes its parent, and that folder is shown.
                    this.setSelectionKind(-1);
                    final MenuItem[] pair;
                    final MenuItem existing = (pair = (MenuItem[])array)[0];
                    final MenuItem moved = pair[1];
                    FavorPage.items.removeElement(existing);
                    this.setDefaultParent(moved.id, existing.parentId);
                    if (this.mode != 2) {
                        this.navigateToId(moved.parentId);
                        return;
                    }
                    this.finishAndRefresh();
                    this.app.refreshScreen();
                    return;
                }
                break;
            }
            case 35: {
                if (currentWidget.targetIndex >= 0) {
                    // 35 opens the main menu only when a row is targeted.
                    AppConfig.current().openMainMenu();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * New entries go at the end of items, so they show last in their folder.
     */
    private void addEntry(final MenuItem menuItem) {
        FavorPage.items.addElement(menuItem);
        this.persistItems();
        AppConfig.current().showNotice(Strings.get(42));
    }
    
    /**
     * Reparents entry n and saves; the id must exist.
     */
    private void setDefaultParent(final int n, final int parentId) {
        findById(n).parentId = (short)parentId;
        this.persistItems();
    }
    
    /**
     * Depth-first: children go before their folder. Locked entries and the '..' row are kept along
     * with everything under them, because the return happens before their children are visited.
     */
    private final void removeEntry(final int n) {
        MenuItem menuItem;
        if ((menuItem = findById(n)) == null || isLocked(menuItem) || IoUtils.hasFlag(menuItem.kind, 2)) {
            return;
        }
        final MenuItem[] childrenOf;
        if ((childrenOf = childrenOf(n)).length > 0) {
            for (int i = 0; i < childrenOf.length; ++i) {
                this.removeEntry(childrenOf[i].id);
            }
        }
        FavorPage.items.removeElement(menuItem);
    }
    
    /**
     * Flag 8 marks an entry that delete, edit, move, reorder, clear-all and export leave alone;
     * null counts as not locked.
     */
    private static final boolean isLocked(final MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }
        if (IoUtils.hasFlag(menuItem.kind, 8)) {
            return true;
        }
        return false;
    }
    
    /**
     * Order in items is folder order, so swapping two positions reorders only that folder. The
     * scan goes from the entry in direction n and takes the first unlocked entry with the same
     * parent, never reaching slot 0. With [placeholder, A(root), X(folder 3), B(root)], shifting B
     * by -1 skips X and swaps B with A.
     */
    private void shiftSibling(final int n) {
        MenuItem selectedEntry;
        if ((selectedEntry = this.getSelectedEntry()) == null) {
            return;
        }
        if (isLocked(selectedEntry)) {
            return;
        }
        final int index = FavorPage.items.indexOf(selectedEntry);
        final int size = FavorPage.items.size();
        for (int i = index + n; i > 0 && i < size; i += n) {
            final MenuItem menuItem;
            if ((menuItem = (MenuItem)FavorPage.items.elementAt(i)).parentId == selectedEntry.parentId && menuItem != selectedEntry && !isLocked(menuItem)) {
                FavorPage.items.setElementAt(menuItem, index);
                FavorPage.items.setElementAt(selectedEntry, i);
                this.persistItems();
                return;
            }
        }
    }
    
    /**
     * Removes the entry and reinserts it at index 1, just after the placeholder, for -1, or at the
     * end for 1.
     */
    private void moveItem(final int n) {
        MenuItem selectedEntry;
        if ((selectedEntry = this.getSelectedEntry()) == null) {
            return;
        }
        if (isLocked(selectedEntry)) {
            return;
        }
        FavorPage.items.removeElement(selectedEntry);
        if (n == -1) {
            FavorPage.items.insertElementAt(selectedEntry, 1);
        }
        else if (n == 1) {
            FavorPage.items.insertElementAt(selectedEntry, FavorPage.items.size());
        }
        this.persistItems();
    }
    
    /**
     * Keys go first to an open options menu, then the per-entry menu, then the page overlay; only
     * when none is open does this screen act. Keys it does not consume, marked by b, are passed to
     * the page.
     */
    public final void handleKey(final int n, final int[] array) {
        MenuView menuView;
        if ((menuView = this.currentMenu()) != null && menuView.active == 1) {
            menuView.handleKey(n);
            return;
        }
        if (this.menu != null && this.menu.active == 1) {
            this.menu.handleKey(n);
            return;
        }
        if (this.currentPage().overlay != null && this.currentPage().overlay.active == 1) {
            this.currentPage().overlay.handleKey(n);
            return;
        }
        boolean b = false;
        switch (n) {
            case -6: {
                // Soft keys run the page's effective command; leaving a form through add or cancel
                // sets matchMode -1 so the row saved before the form can be reselected.
                final Command2 effectiveLeftCommand;
                if ((effectiveLeftCommand = this.currentPage().getEffectiveLeftCommand()) == this.addCommand) {
                    this.setSelectionKind(-1);
                }
                this.onCommand(effectiveLeftCommand);
                break;
            }
            // Key code 49, the 1 key, opens the per-entry menu.
            case 49: {
                this.openWidgetMenu();
                break;
            }
            case -7: {
                final Command2 effectiveRightCommand;
                if ((effectiveRightCommand = this.currentPage().getEffectiveRightCommand()) == this.cancelCommand) {
                    this.setSelectionKind(-1);
                }
                this.onCommand(effectiveRightCommand);
                break;
            }
            // 48, the 0 key, calls navigateBy(-1) in main mode unless the page is busy.
            case 48: {
                final PageWindow currentPage = this.currentPage();
                if (this.isMainMode() && !currentPage.isBusy()) {
                    currentPage.navigateBy((byte)(-1));
                }
                break;
            }
            // In main mode -8 deletes the targeted entry row and is consumed, while any other row
            // lets the page handle it; outside main mode the key is consumed with no action.
            case -8: {
                boolean b2;
                if (!this.isMainMode()) {
                    b2 = true;
                }
                else {
                    final byte[] bytesAt;
                    final Widget currentWidget;
                    if ((bytesAt = Widget.getBytesAt((currentWidget = this.currentWidget()).targetBlock, currentWidget.targetIndex)) != null && bytesAt[0] == 59) {
                        this.handleCommand((byte)12, null);
                        b2 = true;
                    }
                    else {
                        b2 = false;
                    }
                }
                b = !b2;
                this.currentPage().requestFullRepaint();
                break;
            }
            // 53, the 5 key, and 8 open the target row; if nothing opens, the page gets the key.
            case 53:
            case 8: {
                if (!this.openSelected(false)) {
                    b = true;
                    break;
                }
                break;
            }
            default: {
                b = true;
                break;
            }
        }
        if (b) {
            this.currentPage().handleKey(n, array);
        }
    }
    
    /**
     * Returns false when the target row is not an entry, leaving the key to the caller; otherwise
     * opens it and returns true, even when a bookmark url was not started.
     */
    private boolean openSelected(final boolean inNewPage) {
        final Widget currentWidget;
        if (!(currentWidget = this.currentWidget()).matchesAt(currentWidget.targetBlock, currentWidget.targetIndex)) {
            return false;
        }
        final MenuItem selectedEntry;
        if ((selectedEntry = this.getSelectedEntry()) == null) {
            return false;
        }
        // Folders are entered; the '..' row sets matchMode -1 and any other folder 1.
        if ((selectedEntry.kind & 0x1) == 0x1) {
            if (IoUtils.hasFlag(selectedEntry.kind, 2)) {
                this.setSelectionKind(-1);
            }
            else {
                this.setSelectionKind(1);
            }
            this.navigateToId(selectedEntry.id);
        }
        else if ((selectedEntry.kind & 0x1) == 0x0) {
            this.setSelectionKind(53);
            final short id = selectedEntry.id;
            final MenuItem bookmark;
            // direct is 1 for bookmarks with flag 16, the 0x10 set by the forms and imports.
            final int direct = IoUtils.hasFlag((bookmark = findById(id)).kind, 16) ? 1 : 0;
            // Main mode opens the url in the app, in a new page when inNewPage is set. Other modes pass it
            // to loadUrl only if it is non-empty and Resources.externalOpen is set.
            if (this.mode == 4) {
                if (inNewPage) {
                    // A new page is created first, so the current page keeps its content.
                    final PageWindow newPage = this.app.createPage((byte)1);
                    this.app.openPage(bookmark.data, direct, 5, newPage);
                }
                else {
                    this.app.openPage(bookmark.data, direct, 5, this.app.getCurrentPage());
                }
            }
            else if (bookmark.data != null && bookmark.data.length() > 0 && Resources.externalOpen) {
                this.app.startUrl(bookmark.data, 1);
            }
            this.releaseWidget();
            this.app.refreshScreen();
        }
        return true;
    }
    
    /**
     * Called after each edit so the stored copy follows items.
     */
    private void persistItems() {
        this.dirty = true;
        saveItems(FavorPage.items, FavorPage.nextId);
    }
    
    /**
     * A first failure triggers trimMemory(120 << 10), that is 122880, and one retry whose result
     * is ignored.
     */
    public static void saveItems(final Vector vector, final int n) {
        if (!writeItems(vector, n)) {
            // free memory and try once more
            WebClient.manager.trimMemory(120 << 10);
            writeItems(vector, n);
        }
    }
    
    /**
     * Record layout: int count of entries (size - 1, the placeholder excluded), short nextId, then
     * per entry short id, short parentId, byte kind, and label and data as writeUTF strings. One
     * entry labelled 'A' with data 'u' takes 4 + 2 + 2 + 2 + 1 + 3 + 3 = 17 bytes. writeUTF
     * rejects a null string, so every entry needs non-null label and data; returns true only when
     * Resources.saveBookmarks was reached without an exception.
     */
    private static boolean writeItems(final Vector vector, final int n) {
        boolean b = false;
        final ByteArrayOutputStream out;
        final DataOutputStream out2 = new DataOutputStream(out = new ByteArrayOutputStream());
        final int size = vector.size();
        try {
            out2.writeInt(size - 1);
            out2.writeShort(n);
            for (int i = 1; i < size; ++i) {
                final MenuItem o = (MenuItem)vector.elementAt(i);
                out2.writeShort(o.id);
                out2.writeShort(o.parentId);
                out2.writeByte(o.kind);
                out2.writeUTF(o.label);
                out2.writeUTF(o.data);
            }
            Resources.saveBookmarks(out.toByteArray());
            b = true;
        }
        catch (Exception ex) {}
        finally {
            try {
                out2.close();
                out.close();
            }
            catch (Exception ex2) {}
        }
        return b;
    }
    
    /**
     * Discards in-memory items and nextId in favour of the stored copy.
     */
    public static void reloadItems() {
        refreshNextId();
    }
    
    private static void refreshNextId() {
        FavorPage.nextId = loadItems(FavorPage.items);
    }
    
    /**
     * Mirror of writeItems. Without stored data the vector is left as it was and 0 is returned, so
     * nextId becomes 0. Otherwise the vector is refilled with the ' .. ' placeholder followed by
     * count entries; a read error keeps the entries read so far.
     */
    private static short loadItems(final Vector vector) {
        final byte[] data;
        if ((data = Resources.loadBookmarks()) == null) {
            return 0;
        }
        final ByteArrayInputStream in;
        final DataInputStream in2 = new DataInputStream(in = new ByteArrayInputStream(data));
        short n = 0;
        try {
            final int count = in2.readInt();
            n = in2.readShort();
            // Cleared only after count and nextId are read, so data too short for them leaves the
            // vector untouched.
            vector.removeAllElements();
            final MenuItem e;
            (e = new MenuItem()).label = " .. ";
            vector.addElement(e);
            for (int i = 0; i < count; ++i) {
                final MenuItem menuItem;
                (menuItem = new MenuItem()).id = in2.readShort();
                menuItem.parentId = in2.readShort();
                menuItem.kind = in2.readByte();
                menuItem.label = in2.readUTF();
                menuItem.data = in2.readUTF();
                vector.addElement(menuItem);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                in2.close();
                in.close();
            }
            catch (Exception ex2) {}
        }
        return n;
    }
    
    /**
     * Options menu for the folder view; each byte is a handleCommand code, and the rows created
     * with code 0 are passed as the parent of the rows after them.
     */
    private void buildMenu() {
        this.optionsMenu = new MenuView(10, -120, this.app, (byte)0);
        this.optionsMenu.addItem(Strings.get(13), (byte)11, null);
        this.optionsMenu.addItem(Strings.get(18), (byte)12, null);
        this.optionsMenu.addItem(Strings.get(14), (byte)13, null);
        this.optionsMenu.addItem(Strings.get(15), (byte)14, null);
        final MenuItem addItem = this.optionsMenu.addItem(Strings.get(12), (byte)0, null);
        this.optionsMenu.addItem(Strings.get(10), (byte)21, addItem);
        this.optionsMenu.addItem(Strings.get(11), (byte)22, addItem);
        this.optionsMenu.addItem(Strings.get(37), (byte)2, addItem);
        this.optionsMenu.addItem(Strings.get(38), (byte)3, addItem);
        this.optionsMenu.addItem(Strings.get(16), (byte)15, addItem);
        this.optionsMenu.addItem(Strings.get(19), (byte)4, addItem);
        final MenuItem addItem2 = this.optionsMenu.addItem(Strings.get(39), (byte)0, null);
        this.optionsMenu.addItem(Strings.get(406), (byte)8, addItem2);
        this.optionsMenu.addItem(Strings.get(407), (byte)9, addItem2);
        this.optionsMenu.addItem(Strings.get(34), (byte)5, null);
        this.optionsMenu.addItem(Strings.get(8), (byte)7, null);
    }
    
    /**
     * Decodes s to bytes, reads them through a CompressedStream with its limit raised to
     * Integer.MAX_VALUE and appends the UTF-8 text to pendingBuffer. Empty input is ignored and
     * any failure is dropped silently, so several calls build one import text.
     */
    public static void appendBuffer(final String s) {
        if (IoUtils.isEmpty(s)) {
            return;
        }
        try {
            final byte[] bytes;
            final CompressedStream stream = new CompressedStream(new ByteArrayInputStream(bytes = IoUtils.decode(s.toCharArray())));
            stream.limit = Integer.MAX_VALUE;
            if (FavorPage.pendingBuffer == null) {
                FavorPage.pendingBuffer = new StringBuffer(256);
            }
            final byte[] b;
            IoUtils.appendUtf8(b = IoUtils.readAll(stream, -1, 512), 0, b.length, FavorPage.pendingBuffer);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Parses the export text format: records separated by backticks, fields by '|' as id, parent
     * id, name, url and direct flag. A record with an empty or non-numeric id is skipped, which
     * drops the header record exportItems writes; missing fields stay null and an empty parent
     * means the root. A non-empty url makes a bookmark of kind 4, an empty one a folder of kind 5,
     * and '1' in the last field adds 0x10, so '12|3|News|u|1' gives id 12, parent 3, kind 20.
     * Returns the largest id or parent id seen, but at least max.
     */
    private static short parseEntries(final String s, final Vector vector, short max) {
        final String[] array = IoUtils.split(s, "`");
        vector.addElement(new MenuItem());
        for (int i = 0; i < array.length; ++i) {
            final String[] fields = IoUtils.split(array[i], "|");
            String s2 = null;
            String s3 = null;
            String s4 = null;
            String s5 = null;
            String s6 = null;
            try {
                s2 = fields[0];
                s3 = fields[1];
                s4 = fields[2];
                s5 = fields[3];
                s6 = fields[4];
            }
            catch (Exception ex) {}
            try {
                if (!IoUtils.isEmpty(s2)) {
                    final short short1 = Short.parseShort(s2);
                    short short2;
                    if (IoUtils.isEmpty(s3)) {
                        short2 = -1;
                    }
                    else {
                        short2 = Short.parseShort(s3);
                    }
                    if (short1 > max || short2 > max) {
                        max = (short)Math.max(short1, short2);
                    }
                    final MenuItem e;
                    (e = new MenuItem()).id = short1;
                    e.parentId = short2;
                    e.label = IoUtils.encodeText(s4);
                    if (IoUtils.isNotEmpty(s5)) {
                        e.data = IoUtils.encodeText(s5);
                        e.kind = 4;
                    }
                    else {
                        e.data = "";
                        e.kind = 5;
                    }
                    if ("1".equals(s6)) {
                        final MenuItem menuItem = e;
                        menuItem.kind |= 0x10;
                    }
                    vector.addElement(e);
                }
            }
            catch (Exception ex2) {}
        }
        return max;
    }
    
    /**
     * Appends a placeholder and six default bookmarks of kind 0 with ids n to n + 5, and returns n
     * + 6, the next unused id. For n = 1 the ids are 1 to 6 and 7 is returned.
     */
    public static final short addDefaults(final Vector vector, short n) {
        final String[] titles = { "Official Apps Site", "Community Forum", "Browser Official Website", "Browser Official Forum", "Download Portal", "File Share" };
        final String[] urls = { "http://apps.example", "http://community.example", "http://wap.browser.example", "http://forum.browser.example", "http://portal.example", "http://files.example/user" };
        vector.addElement(new MenuItem());
        for (int i = 0; i < titles.length; ++i) {
            final MenuItem e;
            (e = new MenuItem()).label = IoUtils.encodeText(titles[i]);
            e.data = IoUtils.encodeText(urls[i]);
            e.kind = 0;
            e.id = n++;
            vector.addElement(e);
        }
        return n;
    }
    
    /**
     * Replaces items with the records gathered by appendBuffer, saving them before the swap.
     * nextId becomes the largest id found, at least 1, which fits its role as the last id handed
     * out. The buffer is cleared whenever nothing throws; returns true only when there was text to
     * import and nothing threw.
     */
    public static boolean restoreFromBuffer() {
        boolean b = false;
        try {
            if (FavorPage.pendingBuffer != null && FavorPage.pendingBuffer.length() > 0) {
                b = true;
                final Vector vector = new Vector();
                FavorPage.nextId = parseEntries(FavorPage.pendingBuffer.toString(), vector, (short)1);
                saveItems(vector, FavorPage.nextId);
                FavorPage.items.removeAllElements();
                FavorPage.items = null;
                FavorPage.items = vector;
            }
            FavorPage.pendingBuffer = null;
        }
        catch (Throwable t) {
            b = false;
        }
        return b;
    }
    
    public static final String[] exportItems() {
        final Vector vector = new Vector();
        loadItems(vector);
        final StringBuffer sb = new StringBuffer();
        sb.append("id|父id|名称|url|直连标示").append("`");
        final Vector vector2 = new Vector(8);
        for (int i = 1; i < vector.size(); ++i) {
            final MenuItem menuItem;
            if (!isLocked(menuItem = (MenuItem)vector.elementAt(i))) {
                sb.append(menuItem.id);
                sb.append("|");
                sb.append((menuItem.parentId == -1) ? "|" : (menuItem.parentId + "|"));
                sb.append(menuItem.label.replace('|', '\uff5c'));
                sb.append("|");
                int n = 0;
                int pipeIndex;
                // escape '|' inside the url
                if (IoUtils.isNotEmpty(menuItem.data) && (pipeIndex = menuItem.data.indexOf(124)) != -1) {
                    // A url 'a|b' is written as 'a%7Cb'; 124 is the char code of '|'.
                    final String url = menuItem.data;
                    while (pipeIndex != -1) {
                        sb.append(url.substring(n, pipeIndex)).append("%7C");
                        n = pipeIndex + 1;
                        pipeIndex = url.indexOf(124, n);
                    }
                    sb.append(url.substring(n));
                }
                else {
                    sb.append(menuItem.data);
                }
                sb.append("|");
                if (IoUtils.hasFlag(menuItem.kind, 16)) {
                    sb.append("1");
                }
                sb.append("`");
                if (sb.length() > 10240) {
                    vector2.addElement(sb.toString());
                    sb.setLength(0);
                }
            }
        }
        if (sb.length() > 0) {
            vector2.addElement(sb.toString());
        }
        final String[] array = new String[vector2.size()];
        vector2.copyInto(array);
        vector2.removeAllElements();
        return array;
    }
    
    /**
     * Returns the data field of every stored item, starting with the placeholder at index 0, whose
     * data loadItems never sets; null when nothing is stored.
     */
    public static Vector exportTexts() {
        final Vector vector = new Vector();
        loadItems(vector);
        if (vector.size() <= 0) {
            return null;
        }
        final Vector vector2 = new Vector();
        for (int i = 0; i < vector.size(); ++i) {
            vector2.addElement(((MenuItem)vector.elementAt(i)).data);
        }
        return vector2;
    }
    
    /**
     * Main mode only, and only while the target row is an entry row.
     */
    public final void openWidgetMenu() {
        if (!this.isMainMode()) {
            return;
        }
        final PageWindow currentPage = this.currentPage();
        final Widget currentWidget = this.currentWidget();
        if (!this.hasBytesMarker()) {
            return;
        }
        currentPage.openMenu(currentWidget, -1, -1, this.menu);
        currentPage.requestFullRepaint();
    }
    
    /**
     * First child of folder n with the same label and the same folder-or-bookmark type, skipping
     * the '..' row. It can return menuItem itself when it already sits in n.
     */
    private static MenuItem findSibling(final MenuItem menuItem, final int n) {
        if (menuItem == null || menuItem.label == null) {
            return null;
        }
        final boolean isFolder = IoUtils.hasFlag(menuItem.kind, 1);
        final MenuItem[] childrenOf;
        if ((childrenOf = childrenOf(n)) == null || childrenOf.length <= 0) {
            return null;
        }
        for (int i = 0; i < childrenOf.length; ++i) {
            if (menuItem.label.equals(childrenOf[i].label) && !IoUtils.hasFlag(childrenOf[i].kind, 2) && isFolder == IoUtils.hasFlag(childrenOf[i].kind, 1)) {
                return childrenOf[i];
            }
        }
        return null;
    }
    
    /**
     * Nearest entry before (step -1) or after (step 1) menuItem with the same parent; the scan
     * stops before slot 0 and at the end of items.
     */
    public static MenuItem findNeighbor(final MenuItem menuItem, final int step) {
        int i = FavorPage.items.indexOf(menuItem) + step;
        final int size = FavorPage.items.size();
        while (i > 0 && i < size) {
            final MenuItem menuItem2;
            if ((menuItem2 = (MenuItem)FavorPage.items.elementAt(i)).parentId == menuItem.parentId) {
                return menuItem2;
            }
            i += step;
        }
        return null;
    }
    
    /**
     * True when the target row starts with byte 59, the same test getSelectedEntry and the -8 key
     * use.
     */
    public final boolean hasBytesMarker() {
        final Widget currentWidget;
        final byte[] bytesAt = Widget.getBytesAt((currentWidget = this.currentWidget()).targetBlock, currentWidget.targetIndex);
        return bytesAt != null && bytesAt[0] == 59;
    }
    
    static {
        // nextId stays 1 and items empty until loadItems or restoreFromBuffer fills them.
        FavorPage.items = new Vector();
        FavorPage.nextId = 1;
        FavorPage.pendingBuffer = null;
    }
}
