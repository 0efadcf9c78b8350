package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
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
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: sets MicroEmulator up headless so Image, Font, RecordStore and Connector work in JUnit. */
public final class Emulator implements EmulatorContext
{
    private static Common common;
    private DeviceDisplay display;
    private FontManager fonts;
    private InputMethod input;

    public static synchronized void start() throws Exception {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final Emulator context = new Emulator();
        common = new Common(context);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        final DeviceImpl device = DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        common.setDevice(device);
        MIDletBridge.setMicroEmulator(common);
    }

    public DisplayComponent getDisplayComponent() {
        return null;
    }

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
        return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public boolean platformRequest(final String url) {
        return false;
    }
}
