package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings, record stores, images and colours.
 *
 * Record stores (each holds its data in record 1, except "uct"):
 * - "settings": the settings values and the MenuCanvas key table (see save()).
 * - "bookmarks": FavorPage's bookmark blob.
 * - "tasks": DownloadScreen's task list blob.
 * - "rec" + id: the records of readRecord/writeRecord (AppStore's app list and icons).
 * - "uct": installed packages, one record per install (UTF path, then the bytes).
 */
public final class Resources {

    // ---- settings values (stored by save())

    /** slow-download hints shown so far (at most 5) */
    public static int disabled = 0;
    /** 0 offer to install .jar/.uct downloads, 2 offer every download */
    public static byte jarMode = 0;
    /** bookmarks open outside the browsing window too */
    public static boolean externalOpen = true;
    /** page font setting: 0 or 1 */
    public static byte fontSize = 0;
    public static byte iconStyle = 0;
    /** 0-4 */
    public static byte layoutMode = 0;
    /** 1 grid menus, otherwise cascading lists */
    public static byte menuStyle = 0;
    /** 0-2 */
    public static byte navStyle = 0;
    /** 0 touch actions off */
    public static byte touchMode = 0;
    /** 1 selects the second AppStore move hint */
    public static byte modeFlag = 0;
    public static byte navMode = 0;
    /** 0 restore a page from its data, 1 keep the next page */
    public static byte restoreMode = 0;

    /** Cached objects the screens share; setDefault drops one. */
    public static Object[] menus = new Object[5];

    /** ids of the records of readRecord/writeRecord: [23] app list, [24] app icons */
    public static int[] recordIds;

    /**
     * The colour table (0xRRGGBB). No skin ships with the project, so this is a plain light
     * default: light fills, dark text, blue selection with white text.
     */
    public static int[] colors;

    private static Hashtable images = new Hashtable();

    /** task blob given with sync == false, written by the next save() */
    private static byte[] pendingTasks;

    static {
        // Ids run from 1 to 25, so recordIds[23] is 24 and recordIds[24] is 25, giving stores
        // "rec24" and "rec25".
        recordIds = new int[25];
        for (int i = 0; i < recordIds.length; i++) {
            recordIds[i] = i + 1;
        }
        colors = buildColors();
        // The colours are built before load(), and load() runs in the class initializer. The first
        // use of any member reads the settings record, and a failed read leaves the defaults.
        load();
    }

    private static int[] buildColors() {
        // Index 407 is the last one used. Every slot not set below stays 0x202020.
        int[] c = new int[408];
        for (int i = 0; i < c.length; i++) {
            c[i] = 0x202020;
        }
        // cascading menu lists: active level / other levels
        c[26] = 0xFFFFFF;
        c[30] = 0xF2F4F6;
        c[27] = 0xD0D8E0;
        c[37] = 0xD0D8E0;
        c[28] = 0x607080;
        c[38] = 0x8090A0;
        c[31] = 0x9A9A9A;
        c[39] = 0xA8A8A8;
        c[32] = 0xFFFFFF;
        c[52] = 0xFFFFFF;
        c[33] = 0x202020;
        c[34] = 0x404040;
        // selection gradient {29, 53, 54, 55, 56}
        c[29] = 0x4A7CDC;
        // This fills 53-56 from 0x3A6ED4 to 0x2250B8. At i = 1, red is 58 - 24/3 = 50 and blue is
        // 212 - 28/3 = 203, because division truncates toward zero.
        ramp(c, 53, 4, 0x3A6ED4, 0x2250B8);
        // key boxes: fill, top line, character; normal, selected, disabled
        c[43] = 0xE4E8EE;
        c[44] = 0xFFFFFF;
        c[45] = 0x202020;
        c[46] = 0x2450B0;
        c[47] = 0x7FA0E0;
        c[48] = 0xFFFFFF;
        c[49] = 0xEEEEEE;
        c[50] = 0xFAFAFA;
        c[51] = 0xA0A0A0;
        // page link colour
        c[142] = 0x0050B4;
        // download manager: group header, rows, status texts
        c[196] = 0x202020;
        c[197] = 0xC8D0D8;
        ramp(c, 198, 4, 0xF8FAFC, 0xE0E5EA);
        c[202] = 0xC8D0D8;
        c[203] = 0xA8B0B8;
        c[213] = 0xFFFFFF;
        c[215] = 0xD8DCE0;
        c[217] = 0xCDEBC8;
        c[219] = 0x202020;
        c[397] = 0xB03000;
        c[398] = 0x2060C0;
        c[399] = 0x606060;
        c[400] = 0xC02020;
        c[401] = 0x208040;
        c[403] = 0x0050B4;
        // bookmark and file rows
        c[245] = 0x202020;
        c[250] = 0x202020;
        c[308] = 0xFFFFFF;
        c[309] = 0xF0F4F8;
        // grid menu
        c[335] = 0xF4F6F8;
        c[336] = 0x607080;
        ramp(c, 337, 8, 0xFFFFFF, 0xDCE4EC);
        c[345] = 0xA8B0B8;
        c[346] = 0x202020;
        c[347] = 0x202020;
        ramp(c, 348, 8, 0xF8F8F8, 0xD8DDE2);
        c[356] = 0xFFFFFF;
        ramp(c, 357, 8, 0x5080E0, 0x2450B0);
        c[365] = 0xFFFFFF;
        c[366] = 0x202020;
        c[367] = 0x9A9A9A;
        c[368] = 0x607080;
        ramp(c, 369, 10, 0x5A88E4, 0x2048A8);
        c[379] = 0xFFFFFF;
        c[380] = 0xFFFFFF;
        // app store tile being moved: frame, fill
        c[406] = 0xD05000;
        c[407] = 0xFFF0D8;
        return c;
    }

    /**
     * count must be at least 2, or count - 1 divides by zero. Each channel lies between from and
     * to, so it stays within 0-255 and cannot spill into its neighbour.
     */
    private static void ramp(final int[] c, final int first, final int count, final int from, final int to) {
        for (int i = 0; i < count; i++) {
            int r = (from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * i / (count - 1);
            int g = (from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * i / (count - 1);
            int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * i / (count - 1);
            c[first + i] = r << 16 | g << 8 | b;
        }
    }

    // ---- skin tests: no skin ships, so each gives the plain look

    /** the skin's overlay art on app tiles */
    public static boolean isEnabled() {
        return false;
    }

    /** rows without backgrounds */
    public static boolean isSimpleMode() {
        return false;
    }

    /** a frame around the loading spinner */
    public static boolean showFrame() {
        return false;
    }

    /** the fixed link colour instead of the skin's colors[142] */
    public static boolean isReady() {
        return true;
    }

    /** the skin's CSS text; null: no skin */
    public static String getSkinCss(final String key) {
        return null;
    }

    /**
     * The image of an id. The art is not part of the project: one blank 16x16 image per id.
     */
    public static Image getImage(final int id) {
        // Images are cached per id and never removed, so repeated calls return the same Image
        // object.
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = Image.createImage(16, 16);
            images.put(key, image);
        }
        return image;
    }

    /**
     * Matching is by identity, and every slot holding the item is cleared.
     */
    public static void setDefault(final Object item) {
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] == item) {
                menus[i] = null;
            }
        }
    }

    // ---- record stores

    private static synchronized byte[] readStore(final String name) {
        // Null covers a missing store (opened with create false), an empty store and any read
        // error. Only record 1 is read.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * The first write adds record 1 to a new store, and later writes overwrite it. Errors
     * propagate, but the store is still closed.
     */
    private static synchronized void writeStore(final String name, final byte[] data) throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Close errors are ignored, so they never replace the caller's result or exception.
     */
    private static void closeStore(final RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** the record, or null when nothing is stored */
    public static byte[] readRecord(final int id) {
        return readStore("rec" + id);
    }

    public static void writeRecord(final int id, final byte[] data) throws RecordStoreException {
        writeStore("rec" + id, data);
    }

    public static byte[] loadBookmarks() {
        return readStore("bookmarks");
    }

    /** throws when the store cannot take the data */
    public static void saveBookmarks(final byte[] data) throws RecordStoreException {
        writeStore("bookmarks", data);
    }

    public static byte[] readTasks() {
        // A blob kept by writeTasks but not yet saved wins, so readers see the latest task list.
        if (pendingTasks != null) {
            return pendingTasks;
        }
        return readStore("tasks");
    }

    /**
     * Stores the task blob now when sync, else keeps it for the next save().
     */
    public static void writeTasks(final byte[] data, final boolean sync) throws RecordStoreException {
        // A synchronous write also discards any blob kept earlier.
        if (sync) {
            pendingTasks = null;
            writeStore("tasks", data);
        } else {
            pendingTasks = data;
        }
    }

    /** free bytes of the record store space */
    public static int getAvailableBytes() {
        RecordStore rs = null;
        try {
            // The store is created if absent, so the space can be measured before the first save.
            // Any error reports 0.
            rs = RecordStore.openRecordStore("settings", true);
            return rs.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Stores a downloaded package (.uct); gives its id, or -1 on failure.
     */
    public static int install(final byte[] data, final String path) {
        if (data == null) {
            return -1;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF takes a two-byte length and fails above 65535 encoded bytes, which gives
            // -1. The package bytes follow with no length, so a reader takes everything after the
            // path.
            out.writeUTF(IoUtils.encodeText(path));
            out.write(data);
            out.close();
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore("uct", true);
            // Every install adds a new record; the id returned is that record's RMS id.
            return rs.addRecord(record, 0, record.length);
        } catch (Exception e) {
            return -1;
        } finally {
            closeStore(rs);
        }
    }

    // ---- the settings record

    /**
     * Writes the settings record: byte version 1, int disabled, byte jarMode, boolean
     * externalOpen, bytes fontSize, iconStyle, layoutMode, menuStyle, navStyle, touchMode,
     * modeFlag, navMode, restoreMode, then short n and n pairs (short item code, short key) of
     * MenuCanvas.items. A task blob kept by writeTasks is written too.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order must match load() field for field. load() reads past this version byte
            // without checking it.
            out.writeByte(1);
            out.writeInt(disabled);
            out.writeByte(jarMode);
            out.writeBoolean(externalOpen);
            out.writeByte(fontSize);
            out.writeByte(iconStyle);
            out.writeByte(layoutMode);
            out.writeByte(menuStyle);
            out.writeByte(navStyle);
            out.writeByte(touchMode);
            out.writeByte(modeFlag);
            out.writeByte(navMode);
            out.writeByte(restoreMode);
            Object[] items = MenuCanvas.items;
            int n = items == null ? 0 : items.length;
            // The count is written as a short. Element 1 of each item is a short[] {item code,
            // key}.
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                short[] codes = (short[]) ((Object[]) items[i])[1];
                out.writeShort(codes[0]);
                out.writeShort(codes[1]);
            }
            out.close();
            writeStore("settings", bytes.toByteArray());
            // This runs only if the settings write succeeded, because any exception jumps to the
            // empty catch. writeTasks with sync also clears the pending blob.
            if (pendingTasks != null) {
                writeTasks(pendingTasks, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Persists everything now; the same as save().
     */
    public static void flush() {
        save();
    }

    /**
     * Reads the settings record at start-up and builds the key table with the saved keys, so
     * that menus can show key hints before the key screen was ever opened.
     */
    private static void load() {
        // These run even when no record exists, so the key table always holds its default keys.
        DeviceProfile.getInstance();
        MenuCanvas.loadItems();
        byte[] data = readStore("settings");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readByte();
            disabled = in.readInt();
            jarMode = in.readByte();
            externalOpen = in.readBoolean();
            fontSize = in.readByte();
            iconStyle = in.readByte();
            layoutMode = in.readByte();
            menuStyle = in.readByte();
            navStyle = in.readByte();
            touchMode = in.readByte();
            modeFlag = in.readByte();
            navMode = in.readByte();
            restoreMode = in.readByte();
            // Keys are matched by item code, not by position, so reordered items keep their keys
            // and unknown codes are dropped.
            int n = in.readShort();
            Object[] items = MenuCanvas.items;
            for (int i = 0; i < n; i++) {
                short code = in.readShort();
                short key = in.readShort();
                for (int j = 0; j < items.length; j++) {
                    short[] codes = (short[]) ((Object[]) items[j])[1];
                    if (codes[0] == code) {
                        codes[1] = key;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
