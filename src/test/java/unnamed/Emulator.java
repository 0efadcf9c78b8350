package unnamed;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import cn.uc.application.app.WebClient;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.device.ui.*;
import javax.microedition.lcdui.*;

/**
 * Test helper: sets MicroEmulator up headless so Image, Font, RecordStore and Connector work in JUnit.
 * Its display component paints the current Displayable into an offscreen image, so repaints complete.
 */
public final class Emulator implements EmulatorContext, DisplayComponent
{
    /**
     * Offscreen 240x320 image everything paints into; repaintRequest draws the current Displayable
     * here.
     */
    public static final J2SEMutableImage screen = new J2SEMutableImage(240, 320);
    /** The JAD attributes the MIDlet reads through getAppProperty. */
    public static final Properties jad = new Properties();
    /**
     * Non-null once start has run; start returns early then, so every test class shares one
     * emulator.
     */
    private static Common common;
    private DeviceDisplay display;
    private FontManager fonts;
    private InputMethod input;

    public static synchronized void start() throws Exception {
        if (common != null) {
            return;
        }
        // Set before the device creates any AWT image, since AWT reads the property once.
        System.setProperty("java.awt.headless", "true");
        final Emulator context = new Emulator();
        // getAppProperty reads jad, so tests put attributes there before startProgram.
        common = new Common(context) {
            public String getAppProperty(final String name) {
                return jad.getProperty(name);
            }
        };
        // Record stores live in memory: nothing survives the JVM, but within it the saved list
        // survives a manager's restart, which DownloadsTest relies on.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // Device.class, so the device below with its retrying event dispatcher is the one created.
        final DeviceImpl device = DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, Device.class);
        DeviceFactory.setDevice(device);
        common.setDevice(device);
        MIDletBridge.setMicroEmulator(common);
    }

    /** Starts the program as MicroEmulator does: the MIDlet's startApp, once. */
    public static synchronized WebClient startProgram() throws Exception {
        start();
        // A manager means startApp has run; with the method synchronized it runs once per JVM.
        if (WebClient.manager == null) {
            // startApp is protected in MIDlet, hence reflection.
            final Method startApp = WebClient.class.getDeclaredMethod("startApp");
            startApp.setAccessible(true);
            startApp.invoke(new WebClient());
        }
        return WebClient.instance;
    }

    /** Waits until the display's event thread has run all events queued so far (Display.setCurrent is one). */
    public static void settle() throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opens only once they
        // are done.
        AppConfig.current().display.callSerially(done::countDown);
        // Ten seconds turns a stuck event thread into a failure instead of a hang.
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("display event thread stuck");
        }
    }

    /** Closes every window and shows the home page in a fresh one, so no window of an earlier test stays behind. */
    public static void closeWindows() {
        final AppConfig app = AppConfig.current();
        app.showUrl(AppConfig.HOME_URL);
        final PageWindow home = app.getWindow();
        // Walks from the top down, so disposing a window does not shift the indexes still to
        // visit.
        for (int i = app.stack.size() - 1; i >= 0; i--) {
            final PageWindow window = (PageWindow) app.stack.elementAt(i);
            if (window != home) {
                window.dispose();
            }
        }
        // Shows home again, so it is the window in front.
        app.showUrl(AppConfig.HOME_URL);
        try {
            // as at the end of a key press: the next close is not taken for a second one of the same press
            final java.lang.reflect.Field closed = AppConfig.class.getDeclaredField("closedWindow");
            closed.setAccessible(true);
            closed.set(app, null);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * MicroEmulator 2.0.4's EventDispatcher.put reads scheduledPaintEvent twice (check, then merge) under its own lock,
     * while the event thread clears it under another: a repaint from a second thread can then throw
     * NullPointerException before anything was queued. Put again in that case; it then queues a new paint event.
     */
    public static final class Device extends J2SEDevice {
        /**
         * super, so this is the J2SE factory and not the one returned below.
         */
        private final UIFactory ui = super.getUIFactory();
        private final UIFactory safe = new UIFactory() {
            public EventDispatcher createEventDispatcher(final Display display) {
                final EventDispatcher dispatcher = new EventDispatcher() {
                    public void put(final Event event) {
                        // Retries only paint events, at most 10 times; any other
                        // NullPointerException or the eleventh is thrown.
                        for (int i = 0;; i++) {
                            try {
                                super.put(event);
                                return;
                            } catch (final NullPointerException e) {
                                if (!(event instanceof PaintEvent) || i == 10) {
                                    throw e;
                                }
                            }
                        }
                    }
                };
                // Daemon, so the JVM can exit when the tests end.
                final Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }
            // Everything but the dispatcher comes from the default factory.
            public AlertUI createAlertUI(final Alert alert) { return ui.createAlertUI(alert); }
            public CanvasUI createCanvasUI(final Canvas canvas) { return ui.createCanvasUI(canvas); }
            public CommandUI createCommandUI(final Command command) { return ui.createCommandUI(command); }
            public FormUI createFormUI(final Form form) { return ui.createFormUI(form); }
            public ListUI createListUI(final List list) { return ui.createListUI(list); }
            public TextBoxUI createTextBoxUI(final TextBox box) { return ui.createTextBoxUI(box); }
        };

        public UIFactory getUIFactory() {
            return this.safe;
        }
    }

    /** JSR-75 files (file:///root1/...) kept in a temporary folder; registered once per JVM. */
    public static synchronized java.io.File files() throws Exception {
        // Created and registered once per JVM; fsRoot is the temporary folder, so /root1/ maps to
        // its root1.
        if (fsRoot == null) {
            final java.io.File dir = java.nio.file.Files.createTempDirectory("fs").toFile();
            new java.io.File(dir, "root1").mkdirs();
            final java.util.Map<String, String> config = new java.util.HashMap<String, String>();
            config.put("fsRoot", dir.getPath());
            new org.microemu.cldc.file.FileSystem().registerImplementation(config);
            fsRoot = dir;
        }
        return fsRoot;
    }

    private static java.io.File fsRoot;

    public DisplayComponent getDisplayComponent() {
        return this;
    }

    /**
     * No window exists to notify, so listeners are ignored.
     */
    public void addDisplayRepaintListener(final DisplayRepaintListener listener) {
    }

    public void removeDisplayRepaintListener(final DisplayRepaintListener listener) {
    }

    public MutableImage getDisplayImage() {
        return screen;
    }

    /**
     * Paints at once on each request; before startApp, with no MIDlet or display, nothing is
     * drawn.
     */
    public void repaintRequest(final int x, final int y, final int w, final int h) {
        final MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        final DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        if (display != null) {
            display.paint(screen.getGraphics());
        }
    }

    /**
     * Created on first use; synchronized so only one instance is ever made.
     */
    public synchronized InputMethod getDeviceInputMethod() {
        if (this.input == null) {
            this.input = new J2SEInputMethod();
        }
        return this.input;
    }

    public synchronized DeviceDisplay getDeviceDisplay() {
        if (this.display == null) {
            this.display = new J2SEDeviceDisplay(this);
        }
        return this.display;
    }

    public synchronized FontManager getDeviceFontManager() {
        if (this.fonts == null) {
            this.fonts = new J2SEFontManager();
        }
        return this.fonts;
    }

    public InputStream getResourceAsStream(final String name) {
        // A leading "/" makes the name absolute from the classpath root; without it
        // Class.getResourceAsStream would look inside the package.
        return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public boolean platformRequest(final String url) {
        // No platform request is ever carried out.
        return false;
    }
}
