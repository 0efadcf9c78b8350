/*
 * Shows a navigable list of device folders and files inside a page widget, and runs copy, paste,
 * rename, delete and attribute display on the focused row. startListing hands the widget and path
 * to a Worker, and listDirectory fills the widget with rows. Each row's data is an Object[] of
 * label, name and a two-byte {kind, flags} array; the selection helpers, openSelected, canModify
 * and paintEntry all read that same layout back. The static lastDirectory keeps the last folder
 * for the next browser opened with mode 0 and rootKind 0. The mode chosen in the constructor
 * decides what choosing a file does: open it, confirm the current folder to the parent window, or
 * write the file path into the parent widget.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FileBrowser extends BaseScreen {

    /**
     * Created only in mode 0. They become the window's commands while the rename form (rename,
     * back) or the attribute view (back only) is shown.
     */
    private Command2 renameCommand = null;
    private Command2 backCommand = null;
    /**
     * Holds String[]{newName, fullPath} from the rename form until applyRename reads it. It is
     * typed Object, but this array is the only value ever assigned to it here.
     */
    private Object pendingRename = null;

    /**
     * Copy clipboard. The copy action (23) sets both from the focused row; copySelected uses
     * sourcePath as the file to read and sourceName as the name of the copy in the current folder.
     */
    private String sourcePath = null;
    private String sourceName = null;
    /**
     * Shared by all instances. rememberDirectory writes it, and a mode 0, rootKind 0 browser
     * starts there.
     */
    public static String lastDirectory = "/";

    /**
     * 0 browses with the full options menu, 1 lets the user confirm a directory, 2 lets the user
     * pick a file. openSelected and actions 100 and 102 branch on it.
     */
    private byte mode = 0;

    /**
     * With 1, browsing starts from DownloadScreen.urlSeparator and lists only directories and
     * .uhtml names in device order. Otherwise folders are listed before files.
     */
    private byte rootKind = 0;

    /**
     * Shortcut rows shown at the top of the root listing. buildRootEntries builds them once per
     * instance.
     */
    private Vector rootEntries;

    /**
     * Returns the size FileHandle reports for path, or -1 when opening or sizing throws; a handle
     * that was opened is closed in finally. Callers test maxSize < fileSize(path), so -1 never
     * exceeds a non-negative limit.
     */
    private static long fileSize(String path) {
        FileHandle file = null;
        try {
            return (file = FileHandle.open(path, 3)).size();
        } catch (IOException e) {
            return -1L;
        } catch (Exception e) {
            return -1L;
        } finally {
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * Sets the start folder, the commands and the options menu for the given mode, then builds the
     * root shortcuts. Nothing is listed until load is called.
     */
    public FileBrowser(AppConfig app, PageWindow page, int mode, int rootKind) {
        super(app, page);
        this.mode = (byte) mode;
        this.rootKind = (byte) rootKind;
        // Default for any mode and rootKind pair not matched below, for example mode 0 with
        // rootKind 2.
        this.currentPath = "/";
        if (this.mode == 0) {
            if (this.rootKind == 0) {
                this.currentPath = lastDirectory;
            } else if (this.rootKind == 1) {
                this.currentPath = DownloadScreen.urlSeparator;
            }
            this.leftCommand = new Command2(Strings.get(3), (short) -1);
            this.rightCommand = new Command2(Strings.get(8), (short) -1);
            this.renameCommand = new Command2(Strings.get(29), (short) -1);
            this.backCommand = new Command2(Strings.get(117), (short) -1);
            this.optionsMenu = new MenuView(10, -121, this.app);
            // The open item (104) is offered under the same condition openSelected checks before
            // opening a file in mode 0.
            if (DeviceProfile.isNativePlatform() || this.rootKind == 1) {
                this.optionsMenu.addItem(Strings.get(4), (byte) 104, null);
            }
            this.optionsMenu.addItem(Strings.get(523), (byte) 21, null);
            this.optionsMenu.addItem(Strings.get(524), (byte) 23, null);
            this.optionsMenu.addItem(Strings.get(526), (byte) 24, null);
            this.optionsMenu.addItem(Strings.get(528), (byte) 25, null);
            this.optionsMenu.addItem(Strings.get(525), (byte) 3, null);
            this.optionsMenu.addItem(Strings.get(538), (byte) 101, null);
            this.setCommands(this.leftCommand, this.rightCommand);
        } else if (this.mode == 1) {
            if (this.rootKind == 0) {
                this.currentPath = DownloadScreen.pathSeparator;
            } else if (this.rootKind == 1) {
                this.currentPath = DownloadScreen.urlSeparator;
            }
            this.leftCommand = new Command2(Strings.get(3), (short) -1);
            this.rightCommand = new Command2(Strings.get(8), (short) -1);
            // Modes 1 and 2 get the smaller menus from buildCommands and have no rename or back
            // commands.
            this.buildCommands(1);
            this.setCommands(this.leftCommand, this.rightCommand);
        } else if (this.mode == 2) {
            this.currentPath = DownloadScreen.pathSeparator;
            this.leftCommand = new Command2(Strings.get(3), (short) -1);
            this.rightCommand = new Command2(Strings.get(8), (short) -1);
            this.buildCommands(2);
            this.setCommands(this.leftCommand, this.rightCommand);
        }

        // Root shortcuts are read once here, so later listings of this instance reuse the same
        // rows.
        this.rootEntries = buildRootEntries();
    }

    /**
     * At '/' the left command is withheld, so the options popup cannot be opened from the root
     * list; in other folders both commands are shown.
     */
    public final void setCommands(Command2 leftCommand, Command2 rightCommand) {
        if (this.isRootDir()) {
            this.window.setCommands((Command2) null, rightCommand);
        } else {
            this.window.setCommands(leftCommand, rightCommand);
        }
    }

    /**
     * Reloads currentPath into the given widget, or into a new default widget when widget is null.
     */
    public final void load(Widget widget) {
        this.startListing(widget, this.currentPath);
    }

    private final boolean isRootDir() {
        return "/".equals(this.currentPath);
    }

    /**
     * Hands this, the widget and the path to Worker code 20 and shows the widget at once, without
     * waiting for any result. The rows themselves are written by listDirectory.
     */
    private void startListing(Widget widget, String path) {
        if (widget == null) {
            widget = Widget.createDefault();
        }

        Object[] args = new Object[]{this, widget, path};
        (new Worker(20, args)).start();
        this.window.showWidget(widget);
    }

    /**
     * Fills widget with one row per entry of path. A non-root path that cannot be opened or listed
     * falls back to '/', where device roots are listed instead. currentPath changes only after a
     * listing succeeds. Rows store {label, name, {kind, flags}}, with kind 1 for directories and 0
     * for files.
     */
    public final void listDirectory(Widget widget, String path) {
        String[] names = null;
        FileHandle handle = null;
        try {
            if (!"/".equals(path)) {
                try {
                    // Mode 3 is the open mode used for every FileHandle this class opens on a
                    // path.
                    if ((handle = FileHandle.open(path, 3)) != null) {
                        names = handle.list();
                    }
                    if (names == null) {
                        path = "/";
                    }
                } catch (Exception e) {
                    this.app.showFailure();
                    path = "/";
                }
            }

            if ("/".equals(path)) {
                // A null path with mode -1 gives the handle whose listRoots supplies the top-level
                // names. A null handle leaves names null.
                FileHandle roots = FileHandle.open((String) null, -1);
                names = roots != null ? roots.listRoots() : null;
            }

            // Even the root gave nothing. A device without the file API gets notice 89+549, others
            // the generic failure, and rememberDirectory disposes the window.
            if (names == null) {
                if (!DeviceProfile.hasFileApi()) {
                    this.app.showNotice(Strings.get(89) + Strings.get(549));
                } else {
                    this.app.showFailure();
                }
                this.rememberDirectory();
                return;
            }

            // Committed only here, so isRootDir below reflects the path actually listed, for
            // example '/' after a fallback.
            this.currentPath = path;
            if (widget == null) {
                widget = Widget.createDefault();
            }
            widget.setKindValue(1);
            widget.setUrl("ext:fls");
            widget.setFlagBit(10);
            widget.setFlagBit(9);
            widget.setFlagBit(15);
            widget.usageFlags |= 8;
            widget.addStyle(2);
            widget.beginLayout();
            widget.beginGroup();
            // Rows are as wide as the screen minus originY on each side. Row height is the font
            // height plus 4, so a 14 px font gives 18 px rows.
            int width = AppConfig.screenWidth - (widget.originY << 1);
            int rowHeight = IoUtils.fontHeight(AppConfig.font);
            rowHeight += 4;
            widget.mode = 0;
            if (!this.isRootDir()) {
                // Non-root folders start with a '...' row. Its flag byte is 3, not the 1 of
                // ordinary directories. openSelected tests that byte with hasFlag(…, 2) to go to
                // the parent instead of descending, and canModify tests it to refuse editing.
                PageWindow.addEntry(widget, 57, width, rowHeight, new Object[]{"...", "...", new byte[]{1, 3}});
            } else {
                // At the root the device shortcuts come first, followed by whatever listRoots
                // returned.
                for (int i = 0; i < this.rootEntries.size(); ++i) {
                    PageWindow.addEntry(widget, 57, width, rowHeight, (Object[]) this.rootEntries.elementAt(i));
                }
            }

            if (this.rootKind == 1) {
                // Only directories and names ending in .uhtml are kept, in the order listed. A
                // trailing '/' is cut from directory names, so 'docs/' becomes the row 'docs'.
                for (int i = 0; names != null && i < names.length; ++i) {
                    String name = names[i];
                    boolean isFile = !name.endsWith("/");
                    int slash;
                    // A name is kept only if it has no '/' or its first '/' is its last character:
                    // 'docs/' and 'a.uhtml' pass, 'a/b' does not.
                    if ((!isFile || name.endsWith(".uhtml"))
                            && ((slash = name.indexOf('/', 0)) < 0 || slash >= name.length() - 1)) {
                        if (!isFile) {
                            name = name.substring(0, name.length() - 1);
                        }

                        // Label and name are the same string. Both attribute bytes are 1 for a
                        // directory and 0 for a file.
                        PageWindow.addEntry(widget, 57, width, rowHeight, new Object[]{name, name, new byte[]{isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1}});
                    }
                }
            } else {
                // first pass lists directories, second pass lists files
                for (int pass = 0; pass < 2; ++pass) {
                    // Pass 0 accepts only names ending in '/', pass 1 only the others. So
                    // ['b.txt', 'a/'] comes out as 'a' then 'b.txt', under the same single-segment
                    // rule as above.
                    for (int i = 0; names != null && i < names.length; ++i) {
                        String name = names[i];
                        boolean isFile = !name.endsWith("/");
                        int slash;
                        if ((!isFile || pass != 0) && (isFile || pass != 1)
                                && ((slash = name.indexOf('/', 0)) < 0 || slash >= name.length() - 1)) {
                            if (!isFile) {
                                name = name.substring(0, name.length() - 1);
                            }

                            PageWindow.addEntry(widget, 57, width, rowHeight, new Object[]{name, name, new byte[]{isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1}});
                        }
                    }
                }
            }

            // setCommands runs again after the rows are written, so the left command hides or
            // reappears to match the newly listed currentPath.
            widget.endBlock();
            widget.endLayout();
            widget.restoreFocus(true, -1);
            this.setCommands(this.leftCommand, this.rightCommand);
        } catch (Exception e) {
            // Any failure while building rows disposes the window via rememberDirectory. A
            // SecurityException, recognised by its name in toString, gets the same notice as a
            // missing file API.
            this.rememberDirectory();
            if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
                this.app.showNotice(Strings.get(89) + Strings.get(549));
            } else {
                this.app.showFailure();
            }
        } finally {
            // Runs on every exit, including the early return above, so the shown widget is redrawn
            // and the listing handle is released.
            widget.revision++;
            this.window.requestFullRepaint();

            try {
                if (handle != null && !handle.isClosed()) {
                    handle.close();
                }
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Routes commands. Left opens the active popup; right closes an open popup, else goes up one
     * folder, else at the root leaves the browser. Back and rename serve the form views, and
     * anything else goes to window.dispatchCommand.
     */
    public final void onCommand(Command2 command) {
        if (command == null) {
            return;
        }

        if (command == this.leftCommand) {
            this.window.activePopup.open(this.window);
            this.window.requestFullRepaint();
            return;
        }

        if (command == this.rightCommand) {
            // An open popup takes precedence, so right first dismisses it before it can navigate.
            if (this.window.activePopup != null && this.window.activePopup.active == 1) {
                this.window.activePopup.close();
                this.window.requestFullRepaint();
                return;
            }

            if (!this.isRootDir()) {
                this.navigateTo((String) null);
                return;
            }

            // Leaving from the root still saves '/' as lastDirectory before closing.
            this.rememberDirectory();
            this.app.closeScreen();
            return;
        }

        if (command == this.backCommand) {
            // Restores the list commands before stepping back from the rename or attribute view.
            this.setCommands(this.leftCommand, this.rightCommand);
            this.window.navigateBy((byte) -1);
            return;
        }

        if (command == this.renameCommand) {
            Widget form = this.window.getSelectedResolved();
            // Field names come back in values[0] and values in values[1]. Only a form whose names
            // are 'n' then 'h' is accepted, matching the text field and hidden field written by
            // action 24.
            String[][] values = form.interpreter.getValues();
            if (form.url.equals("ext:fls-rename")) {
                if (values != null && values[0][0] != null && values[0][0].equals("n") && values[0][1] != null && values[0][1].equals("h")) {
                    if (values[1][0] != null && values[1][1] != null) {
                        String newName = values[1][0];
                        String path = values[1][1];
                        // Stored as {newName, path}; applyRename reads index 1 as the file and
                        // index 0 as the new name.
                        this.pendingRename = new String[]{newName, path};
                        (new Worker(6, this)).start();
                    }

                    return;
                }

                return;
            }

            return;
        }

        if (command != null && this.window != null) {
            this.window.dispatchCommand(command);
            return;
        }
    }

    /**
     * Saves the folder for the next browser, then disposes the window. The failure paths of
     * listDirectory also end here.
     */
    public final void rememberDirectory() {
        lastDirectory = this.currentPath;
        this.window.dispose();
    }

    /**
     * True when the shown widget has both a target block and a target index, that is, some row is
     * focused.
     */
    private boolean hasSelection() {
        Widget widget = this.window.getSelectedResolved();
        return widget.targetBlock != null && widget.targetIndex != -1
                ? true
                : false;
    }

    /**
     * Full path of the focused row: currentPath plus the row's first element, for example
     * 'e:/photos/' + 'a.jpg'.
     */
    private String getSelectedPath() {
        return this.currentPath + this.getSelectedName();
    }

    private String getSelectedName() {
        return (String) ((Object[]) this.getEntryData(this.getSelectedEntry()))[0];
    }

    /**
     * Dispatches menu action codes and the internal codes sent by openSelected and handleKey.
     * Several codes start a Worker and return at once.
     */
    public final void handleAction(byte action) {
        switch (action) {
            case 1:
                // Action 1 behaves like key 8, which opens the focused row.
                this.handleKey(8, new int[1]);
                return;
            case 3:
                // Paste needs a copied file first. Without one, notice 537 is shown and no worker
                // starts.
                if (!this.hasClipboard()) {
                    this.app.showNotice(Strings.get(537));
                    return;
                }

                (new Worker(5, this)).start();
                return;
            case 21:
                // Action 21 applies only to a focused, editable row. When showCodedNotice returns
                // true nothing more happens here; when it returns false, Worker code 7 is started.
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.canModify()) {
                    return;
                }

                if (!this.window.showCodedNotice((byte) -121, action, (Object) null)) {
                    (new Worker(7, this)).start();
                    return;
                }
                break;
            case 23: {
                // Rows for which IoUtils.hasFlag(attr, 1) is false fill the clipboard used by
                // paste, with notice 536; others get showFailure.
                int attr = this.getSelectedAttr();
                boolean isFile = false;
                if (attr == -1) {
                    isFile = false;
                }

                if (!IoUtils.hasFlag(attr, 1)) {
                    isFile = true;
                }

                if (isFile) {
                    this.sourcePath = this.getSelectedPath();
                    this.sourceName = this.getSelectedName();
                    this.app.showNotice(Strings.get(536));
                    return;
                }

                this.app.showFailure();
                return;
            }
            case 24: {
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.canModify()) {
                    return;
                }

                // Builds a rename form whose URL 'ext:fls-rename' is what onCommand checks. Field
                // 'n' starts with the current name, and hidden field 'h' carries the full path, so
                // the rename command knows which file to change.
                Widget form = Widget.createDefault();
                try {
                    form.setUrl("ext:fls" + "-rename");
                    form.setKindValue(1);
                    form.beginLayout();
                    form.beginGroup();
                    form.setTitle(Strings.get(526));
                    form.writeChars(this.getSelectedPath().toCharArray());
                    form.newLine();
                    form.writeTextSprite(0, "n", null, this.getSelectedName(), null, AppConfig.font, 4, 512, -1, 2, 1, false);
                    form.writeHiddenField(IoUtils.toBytes("h"), null, IoUtils.toBytes(this.getSelectedPath()), 0);
                    form.restoreFocus(true, -1);
                    form.popBlock();
                    form.endLayout();
                    this.window.showWidget(form);
                    // Switches to the rename and back commands, so the left command submits the
                    // form instead of opening the menu.
                    this.window.setCommands(this.renameCommand, this.backCommand);
                } catch (Exception e) {
                    return;
                } finally {
                    this.window.requestFullRepaint();
                }
                return;
            }
            case 25: {
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.canModify()) {
                    return;
                }

                // Read-only attribute view. The file handle is opened only for size, date and
                // access flags, and is closed in finally whether or not building succeeds.
                Widget info = Widget.createDefault();
                info.setKindValue(1);
                FileHandle handle = null;
                try {
                    info.setUrl("ext:fls" + "-attribute");
                    info.beginLayout();
                    info.beginGroup();
                    info.setTitle(Strings.get(528));
                    info.applyStyle("background-color:#1874CD;");
                    info.openGroup();
                    info.writeChars(IoUtils.appendLabel(Strings.get(535), ":").toCharArray());
                    info.popBlock();
                    info.writeChars(this.getSelectedName().toCharArray());
                    info.newLine();
                    info.applyStyle("background-color:#1874CD;");
                    info.openGroup();
                    info.writeChars(IoUtils.appendLabel(Strings.get(529), ":").toCharArray());
                    info.popBlock();
                    info.writeChars(this.currentPath.toCharArray());
                    info.newLine();
                    handle = FileHandle.open(this.getSelectedPath(), 3);
                    // Size is shown only for non-directories; date and the three access flags are
                    // shown for both.
                    if (!handle.isDirectory()) {
                        info.applyStyle("background-color:#63B8FF;");
                        info.openGroup();
                        info.writeChars(IoUtils.appendLabel(Strings.get(530), ":").toCharArray());
                        info.popBlock();
                        info.writeChars(IoUtils.formatSize(handle.size()).toCharArray());
                    }

                    info.applyStyle("width:100%");
                    info.writeRule();
                    info.writeChars(IoUtils.appendLabel(Strings.get(531), ":").toCharArray());
                    info.writeChars(IoUtils.formatTime(-1, handle.lastModified()).toCharArray());
                    info.applyStyle("width:100%");
                    info.writeRule();
                    info.writeChars(IoUtils.appendLabel(Strings.get(532), ":").toCharArray());
                    info.writeChars((handle.canRead() ? Strings.get(151) : Strings.get(152)).toCharArray());
                    info.newLine();
                    info.writeChars(IoUtils.appendLabel(Strings.get(533), ":").toCharArray());
                    info.writeChars((handle.canWrite() ? Strings.get(151) : Strings.get(152)).toCharArray());
                    info.newLine();
                    info.writeChars(IoUtils.appendLabel(Strings.get(534), ":").toCharArray());
                    info.writeChars((handle.isHidden() ? Strings.get(151) : Strings.get(152)).toCharArray());
                    info.newLine();
                    info.popBlock();
                    info.endLayout();
                    this.window.showWidget(info);
                    // Only back is offered; it restores the list commands and steps back.
                    this.window.setCommands((Command2) null, this.backCommand);
                } catch (Exception e) {
                    return;
                } finally {
                    try {
                        if (handle != null && !handle.isClosed()) {
                            handle.close();
                        }
                    } catch (Exception e) {
                        ;
                    }

                    this.window.requestFullRepaint();
                }
                return;
            }
            case 100: {
                // Directory pick: the result is the current folder, not the focused row. It is
                // written into the parent window and saved as the start folder for the same
                // rootKind. In other modes this action only closes the screen.
                if (this.mode == 1) {
                    this.window.parentWindow.setText(this.currentPath);
                    this.rememberDirectory();
                    if (this.rootKind == 0) {
                        DownloadScreen.pathSeparator = this.currentPath;
                    } else if (this.rootKind == 1) {
                        DownloadScreen.urlSeparator = this.currentPath;
                    }
                }

                this.app.closeScreen();
                return;
            }
            case 101:
                this.rememberDirectory();
                this.app.closeScreen();
                return;
            case 102: {
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.canModify()) {
                    return;
                }

                // A row can be picked only when its attribute is not -1 and IoUtils.hasFlag(attr,
                // 1) is false.
                int attr = this.getSelectedAttr();
                boolean canSelect;
                if (attr == -1) {
                    canSelect = false;
                } else {
                    canSelect = !IoUtils.hasFlag(attr, 1);
                }

                if (!canSelect) {
                    return;
                }

                if (this.mode == 2) {
                    if (this.app != null) {
                        // Limits come from the parent's focused widget: getOptionText is searched
                        // for the extension, and getOptionValue is a size limit with -1 meaning
                        // none. With a limit of 1024, a 2048-byte file shows message 161 with the
                        // formatted limit.
                        Widget parentWidget = this.window.parentWindow.getSelectedResolved();
                        String allowedTypes = parentWidget.getOptionText();
                        int maxSize = parentWidget.getOptionValue();
                        String path = this.getSelectedPath();
                        if (maxSize != -1 && maxSize < fileSize(path)) {
                            this.window.showErrorMessage(new String[]{IoUtils.appendLabel(Strings.get(161), IoUtils.formatSize((long) maxSize))});
                        } else if (IoUtils.isNotEmpty(allowedTypes) && IoUtils.indexOfFrom(allowedTypes, FileHandle.getExtension(path).substring(1), 0) == -1) {
                            this.window.showErrorMessage(new String[]{Strings.get(162)});
                        } else {
                            // Accepted: the full path is written into the parent field, and the
                            // folder is kept as the next start folder.
                            parentWidget.setCurrentChars(path.toCharArray());
                            DownloadScreen.pathSeparator = this.currentPath;
                            this.rememberDirectory();
                        }
                    } else {
                        this.rememberDirectory();
                    }
                }

                // Runs for every outcome that got past the checks above, including rejected files
                // and modes other than 2.
                this.app.refreshScreen();
                return;
            }
            case 103:
                if (this.app != null) {
                    // Action 103 clears the current page's text before the window is disposed.
                    this.app.getCurrentPage().setText("");
                }

                this.rememberDirectory();
                return;
            case 104:
                this.openSelected();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the clipboard file into the current folder, then reloads the folder ('' keeps the
     * path) before reporting the result.
     */
    public final void paste() {
        if (this.copySelected()) {
            this.navigateTo("");
            this.app.showNotice(Strings.get(541));
        } else {
            this.navigateTo("");
            this.app.showFailure();
        }
    }

    /**
     * The clipboard counts as filled when the copy action stored a non-empty source name.
     */
    public final boolean hasClipboard() {
        return this.sourceName != null && this.sourceName.length() > 0;
    }

    /**
     * Streams path into outputStream in 10240-byte chunks, stopping early once
     * taskHandler.isReady() is false. When embedded is true, the source is a byte[] held in
     * widget.children instead of a file. Status reads '<text 100> [i/n] copied/total' and is
     * refreshed at most once a second. Errors are swallowed after the inputs and handle are
     * closed; outputStream is left open for the caller.
     */
    public static final void copyFileTo(String path, OutputStream outputStream, TaskHandler taskHandler, Widget widget, int index, int count, boolean embedded) {
        FileHandle sourceFileHandle = null;
        ByteArrayInputStream byteInputStream = null;
        InputStream sourceInputStream = null;
        int copiedTotal = 0;
        long lastProgressUpdate = 0L;
        byte[] imageDataBuffer = null;

        try {
            if (embedded) {
                if (widget != null && widget.children != null) {
                    // The child index is the number between the fixed prefix and '.png', so a name
                    // ending '_3.png' selects widget.children element 3.
                    int embeddedPos = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
                    imageDataBuffer = (byte[]) widget.children.elementAt(embeddedPos);
                }

                if (imageDataBuffer != null) {
                    byteInputStream = new ByteArrayInputStream(imageDataBuffer);
                    sourceInputStream = new DataInputStream(byteInputStream);
                }
            } else {
                sourceFileHandle = FileHandle.open(path, 3);
                // Directories and missing files give no stream, so nothing is copied and no error
                // is raised.
                if (!sourceFileHandle.isDirectory() && sourceFileHandle.exists()) {
                    sourceInputStream = sourceFileHandle.openInput();
                }
            }

            if (sourceInputStream != null) {
                byte[] readBuffer = new byte[10240];
                StringBuffer statusText = new StringBuffer(Strings.get(100));
                // The total shown in the progress text comes from the byte array or the file
                // handle, matching where the stream came from.
                long totalSize = embedded ? (long) imageDataBuffer.length : sourceFileHandle.size();
                int bytesRead;
                while ((bytesRead = sourceInputStream.read(readBuffer)) != -1 && taskHandler.isReady()) {
                    outputStream.write(readBuffer, 0, bytesRead);
                    copiedTotal += bytesRead;
                    if (System.currentTimeMillis() - lastProgressUpdate > 1000L) {
                        // Truncating back to the base text reuses one buffer for every update.
                        // With count 3 and index 0 the line reads base + ' [1/3] ' + sizes.
                        statusText.setLength(Strings.get(100).length());
                        if (count > 1) {
                            statusText.append(" [").append(index + 1).append('/').append(count).append("] ");
                        }

                        statusText.append(IoUtils.formatSize((long) copiedTotal)).append('/').append(IoUtils.formatSize(totalSize));
                        String statusMessage = statusText.toString();
                        if (taskHandler.isReady()) {
                            taskHandler.setStatus(statusMessage);
                        }

                        lastProgressUpdate = System.currentTimeMillis();
                    }
                }
                DeviceProfile.collectGarbage();
            }
        } catch (Throwable t) {
            if (sourceInputStream != null) {
                try {
                    sourceInputStream.close();
                } catch (Exception e) {
                    ;
                }
            }

            if (byteInputStream != null) {
                try {
                    byteInputStream.close();
                } catch (IOException e) {
                    ;
                }
            }

            if (sourceFileHandle != null && !sourceFileHandle.isClosed()) {
                try {
                    sourceFileHandle.close();
                } catch (Exception e) {
                    ;
                }
            }
            return;
        }

        if (sourceInputStream != null) {
            try {
                sourceInputStream.close();
            } catch (Exception e) {
                ;
            }
        }

        if (byteInputStream != null) {
            try {
                byteInputStream.close();
            } catch (IOException e) {
                ;
            }
        }

        if (sourceFileHandle != null && !sourceFileHandle.isClosed()) {
            try {
                sourceFileHandle.close();
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Copies sourcePath to currentPath + sourceName, creating the target if it is absent. Copying
     * is refused at the root, where the listed names are device roots. Streams are closed after
     * the loop and again in finally with errors ignored, so a failed copy still releases both
     * handles.
     */
    private final boolean copySelected() {
        if (this.sourceName != null && this.sourceName.length() != 0 && !this.isRootDir()) {
            FileHandle source = null;
            FileHandle target = null;
            OutputStream output = null;
            InputStream input = null;
            boolean copied;
            try {
                // The copy keeps the source file's name: '/a/x.txt' pasted into 'e:/b/' becomes
                // 'e:/b/x.txt'. An existing file of that name is opened, not created again.
                target = FileHandle.open(this.currentPath + this.sourceName, 3);
                source = FileHandle.open(this.sourcePath, 3);
                if (!target.exists()) {
                    target.create();
                }

                input = source.openInput();
                output = target.openOutput();
                byte[] buffer = new byte[1024];

                int read;
                // The loop stops on 0 as well as -1 from read.
                while ((read = input.read(buffer, 0, buffer.length)) > 0) {
                    output.write(buffer, 0, read);
                }

                input.close();
                output.close();
                copied = true;
            } catch (Exception e) {
                copied = false;
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    ;
                }

                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    ;
                }

                try {
                    if (source != null && !source.isClosed()) {
                        source.close();
                    }
                } catch (Exception e) {
                    ;
                }

                try {
                    if (target != null && !target.isClosed()) {
                        target.close();
                    }
                } catch (Exception e) {
                    ;
                }
            }

            return copied;
        }

        return false;
    }

    /**
     * Renames using the {newName, path} stored by the rename command, then reloads the folder
     * before reporting the result.
     */
    public final void applyRename() {
        String[] rename = (String[]) this.pendingRename;
        if (renameFile(rename[1], rename[0])) {
            this.navigateTo("");
            this.app.showSuccess();
        } else {
            this.navigateTo("");
            this.app.showFailure();
        }
    }

    /**
     * Renames the file at path to newName, which is a name, not a path, cut to its first 200
     * characters. Empty arguments or any exception give false, and an opened handle is closed in
     * finally.
     */
    public static boolean renameFile(String path, String newName) {
        boolean success = false;
        FileHandle fileHandle = null;
        try {
            if (IoUtils.isNotEmpty(path) && IoUtils.isNotEmpty(newName)) {
                if (newName.length() > 200) {
                    newName = newName.substring(0, 200);
                }
                fileHandle = FileHandle.open(path, 3);
                fileHandle.rename(newName);
                success = true;
            }
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (fileHandle != null && !fileHandle.isClosed()) {
                    fileHandle.close();
                }
            } catch (Exception e) {
                ;
            }
        }

        return success;
    }

    /**
     * Deletes the focused row's file and reloads the folder; success or failure is shown after the
     * reload.
     */
    public final void deleteSelected() {
        if (deleteFile(this.getSelectedPath())) {
            this.navigateTo("");
            this.app.showSuccess();
        } else {
            this.navigateTo("");
            this.app.showFailure();
        }
    }

    /**
     * Starts true, so only an exception from open or delete reports failure.
     */
    public static boolean deleteFile(String path) {
        boolean deleted = true;
        FileHandle fileHandle = null;
        try {
            fileHandle = FileHandle.open(path, 3);
            fileHandle.delete();
        } catch (Exception e) {
            deleted = false;
        } finally {
            try {
                if (fileHandle != null && !fileHandle.isClosed()) {
                    fileHandle.close();
                }
            } catch (Exception e) {
                ;
            }
        }

        return deleted;
    }

    /**
     * An active popup, and then an active overlay, take keys first. Key -8 deletes, -7 and -6 act
     * as the right and left commands, and 8 and 53 open the focused row. Keys not consumed here go
     * to window.handleKey.
     */
    public final void handleKey(int key, int[] keys) {
        if (this.window.activePopup != null && this.window.activePopup.active == 1) {
            this.window.activePopup.handleKey(key);
            return;
        }

        if (this.window.overlay != null && this.window.overlay.active == 1) {
            this.window.overlay.handleKey(key);
            return;
        }

        switch (key) {
            case -8:
                // -8 triggers the delete action, then repaints the screen whatever the outcome.
                this.handleAction((byte) 21);
                this.app.refreshScreen();
                return;
            case -7:
                this.onCommand(this.window.getEffectiveRightCommand());
                return;
            case -6:
                this.onCommand(this.window.getEffectiveLeftCommand());
                return;
            case 8:
            case 53:
                // openSelected returns false for entries whose first byte is not 57, the kind
                // addEntry writes for list rows, so the window gets the key.
                if (!this.openSelected()) {
                    break;
                }
                return;
            default:
                break;
        }

        this.window.handleKey(key, keys);
    }

    /**
     * A row is editable unless its attribute is -1 or its flag byte has flag 2 per
     * IoUtils.hasFlag. The '...' row's byte 3 is the case listDirectory relies on here.
     */
    public final boolean canModify() {
        int attr = this.getSelectedAttr();
        if (attr == -1) {
            return false;
        }

        boolean canModify = false;
        if (!IoUtils.hasFlag(attr, 2)) {
            canModify = true;
        }

        return canModify;
    }

    /**
     * Second byte of the row's attribute array: the flag byte written by listDirectory or
     * buildRootEntries.
     */
    private final int getSelectedAttr() {
        return ((byte[]) ((Object[]) this.getEntryData(this.getSelectedEntry()))[2])[1];
    }

    /**
     * Returns the focused row's raw bytes only when the target index lies inside the block and
     * matchesAt accepts it. A child may be a byte[] itself or a Block whose data holds the bytes.
     * Null means there is no usable row.
     */
    private byte[] getSelectedEntry() {
        Widget widget = this.window.getSelectedResolved();
        Block targetBlock = widget.targetBlock;
        int targetIndex = widget.targetIndex;
        if (targetBlock != null && targetIndex >= 0 && targetIndex < targetBlock.count && widget.matchesAt(targetBlock, targetIndex)) {
            byte[] entryBytes = null;

            if (targetBlock != null && targetIndex != -1) {
                entryBytes = targetBlock.children[targetIndex] instanceof byte[]
                        ? (byte[]) targetBlock.children[targetIndex]
                        : ((Block) targetBlock.children[targetIndex]).data;
            }

            return entryBytes;
        }

        return null;
    }

    /**
     * The position of PageWindow.SENTINEL_BYTES inside the entry is used directly as the index
     * into widget.constants, where the Object[] given to addEntry is looked up.
     */
    private Object getEntryData(byte[] entry) {
        Widget widget = this.window.getSelectedResolved();
        int constantsIndex = Block.indexOfPattern(entry, PageWindow.SENTINEL_BYTES, 0);
        return (Object[]) widget.constants.elementAt(constantsIndex);
    }

    /**
     * Returns true when the key is consumed (no row, or a list row handled) and false for other
     * entry kinds. A directory row descends, or goes up when its flag byte has flag 2. A file row
     * confirms the folder (100) in mode 1, picks the file (102) in mode 2, or in mode 0 opens
     * through DownloadScreen when that is allowed.
     */
    private boolean openSelected() {
        byte[] entry = this.getSelectedEntry();
        if (entry == null) {
            return true;
        }

        if (entry[0] != 57) {
            return false;
        }

        Object[] entryData = (Object[]) this.getEntryData(entry);
        byte[] attrs = (byte[]) entryData[2];
        if (attrs[0] == 1) {
            if (IoUtils.hasFlag(attrs[1], 2)) {
                this.navigateTo((String) null);
            } else {
                this.navigateTo((String) entryData[1]);
            }
        } else if (attrs[0] == 0) {
            if (this.mode == 1) {
                this.handleAction((byte) 100);
            } else if (this.mode == 2) {
                this.handleAction((byte) 102);
            } else if (this.mode == 0 && (DeviceProfile.isNativePlatform() || this.rootKind == 1)) {
                (new DownloadScreen(this.app)).openUrl(this.getSelectedPath(), this);
            }
        }

        return true;
    }

    /**
     * null goes to the parent and is ignored at the root; '' reloads currentPath; a name is
     * appended with a trailing '/' if missing, so 'e:/' + 'photos' gives 'e:/photos/'.
     */
    private void navigateTo(String path) {
        StringBuffer target = new StringBuffer(30);
        if (path == null) {
            if (this.isRootDir()) {
                return;
            }

            target.append(parentPath(this.currentPath));
        } else {
            target.append(this.currentPath).append(path);
            if (!"".equals(path) && !path.endsWith("/")) {
                target.append('/');
            }
        }

        this.startListing((Widget) null, target.toString());
    }

    /**
     * Keeps path up to and including its second-to-last '/': for 'e:/photos/' the slashes at 9 and
     * 2 are found and 'e:/' is returned. slashCount first counts one slash, then is reused to hold
     * the cut position.
     */
    private static String parentPath(String path) {
        String result = path;
        int slashCount = 0;

        for (int i = path.length() - 1; i >= 0; --i) {
            if (path.charAt(i) == '/') {
                if (slashCount == 1) {
                    slashCount = i;
                    break;
                }

                ++slashCount;
            }
        }

        if (slashCount >= 0) {
            result = result.substring(0, slashCount + 1);
        }

        return result;
    }

    /**
     * Draws one list row. A 15 px icon is centred vertically, so a height of 19 puts it 2 px below
     * top. The label is truncated with '...' and starts 15 px right of left. Images 26, 27 and 28
     * are chosen from the kind byte and flag 2, the same tests openSelected uses. Always returns
     * true.
     */
    public static boolean paintEntry(Painter painter, Widget widget, byte[] bounds, Object data) {
        int left = Block.readX(bounds, 1);
        int top = Block.readY(bounds, 1) + 2;
        int width = Block.readX(bounds, 5);
        int height = Block.readY(bounds, 5);
        int iconTop = top + (height - 15 >> 1);
        Object[] entryData = (Object[]) data;
        String name = (String) entryData[0];
        byte[] attrs = (byte[]) entryData[2];
        Image icon = null;
        if (attrs[0] == 1) {
            if (IoUtils.hasFlag(attrs[1], 2)) {
                icon = Resources.getImage(27);
            } else {
                icon = Resources.getImage(26);
            }
        } else if (attrs[0] == 0) {
            icon = Resources.getImage(28);
        }

        if (icon != null) {
            painter.drawImage(icon, left, iconTop, 20);
        }

        painter.setColor(Resources.colors[250]);
        painter.setFont(widget.type);
        painter.drawTruncated(name, left + 13 + 2, top, width - 13 - 2, height, 1, 2, "...", true, 0);
        return true;
    }

    /**
     * Replaces the options menu. Kind 1 offers actions 100 and 101, kind 2 offers 102, 103 and
     * 101, and each maps to a handleAction case.
     */
    private final void buildCommands(int kind) {
        this.optionsMenu = new MenuView(10, -121, this.app);
        if (kind == 1) {
            this.optionsMenu.addItem(Strings.get(29), (byte) 100, null);
            this.optionsMenu.addItem(Strings.get(538), (byte) 101, null);
        } else if (kind == 2) {
            this.optionsMenu.addItem(Strings.get(539), (byte) 102, null);
            this.optionsMenu.addItem(Strings.get(562), (byte) 103, null);
            this.optionsMenu.addItem(Strings.get(538), (byte) 101, null);
        }
    }

    /**
     * Collects up to five {label, path, {1, 1}} shortcut rows. With hasCap41 they come from the
     * standard FileConnection directory system properties; on sub platform 1, three fixed Nand
     * folders are used; otherwise the list is empty. Slots with a null path are skipped.
     */
    private static Vector buildRootEntries() {
        Vector entries = new Vector<>(5);
        String[] labels = new String[5];
        String[] paths = new String[5];
        if (DeviceProfile.hasCap41()) {
            labels[0] = IoUtils.getProperty("fileconn.dir.graphics.name");
            paths[0] = IoUtils.getProperty("fileconn.dir.graphics");
            labels[1] = IoUtils.getProperty("fileconn.dir.music.name");
            paths[1] = IoUtils.getProperty("fileconn.dir.music");
            labels[2] = IoUtils.getProperty("fileconn.dir.tones.name");
            paths[2] = IoUtils.getProperty("fileconn.dir.tones");
            labels[3] = IoUtils.getProperty("fileconn.dir.photos.name");
            paths[3] = IoUtils.getProperty("fileconn.dir.photos");
            labels[4] = IoUtils.getProperty("fileconn.dir.videos.name");
            paths[4] = IoUtils.getProperty("fileconn.dir.videos");
            String prefix = "file://";

            try {
                int[] defaultLabels = new int[]{557, 558, 559, 560, 561};

                for (int i = 0; i < labels.length; ++i) {
                    labels[i] = lastSegment(labels[i]);
                    // fall back to built-in labels when the device name is missing or not localized
                    if (labels[i] == null || labels[i] != null && labels[i].charAt(0) <= '\u0100') {
                        labels[i] = Strings.get(defaultLabels[i]);
                    }
                }

                int prefixLength = prefix.length();

                for (int i = 0; i < paths.length; ++i) {
                    if (paths[i] != null && paths[i].startsWith(prefix)) {
                        paths[i] = paths[i].substring(prefixLength + 1);
                    }
                }
            } catch (Exception e) {
                ;
            }
        } else if (DeviceProfile.isSubPlatform1()) {
            labels[0] = Strings.get(557);
            paths[0] = "Nand/picture/";
            labels[1] = Strings.get(558);
            paths[1] = "Nand/music/";
            labels[2] = Strings.get(561);
            paths[2] = "Nand/video/";
        }

        for (int index = 0; index < labels.length; ++index) {
            if (paths[index] != null) {
                entries.addElement(new Object[]{labels[index], paths[index], new byte[]{(byte) 1, (byte) 1}});
            }
        }

        return entries;
    }

    /**
     * Returns the part after the last '/', ignoring one trailing '/', so 'e:/Pictures/' gives
     * 'Pictures'. null or one-character input is returned unchanged.
     */
    private static String lastSegment(String path) {
        if (path != null && path.length() > 1) {
            String result = path;
            try {
                if (result.endsWith("/")) {
                    result = result.substring(0, result.length() - 1);
                }

                int slashIndex;
                if ((slashIndex = result.lastIndexOf(47)) >= 0 && slashIndex < result.length()) {
                    result = result.substring(slashIndex + 1);
                }
            } catch (Exception e) {
                ;
            }

            return result;
        }

        return path;
    }
}
