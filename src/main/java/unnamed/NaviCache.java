package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Server settings, the netdisk (UCLX) request builders and answer template, and the cache of
 * server items shown as tag-60 rows. Field numbers of the UCLX tree (all structs count fields
 * from 1, in the order listed):
 *   request root {1 part (repeated)}; part {1 reqId string, 2 type int, 3.. the builder's
 *   arguments in order}; answer root {1 sync (optional) {1 item (repeated) {1 key string,
 *   2 status int, 3 result int, 4 display name bytes, 5 url bytes, 6 cookie bytes, 7 referer bytes,
 *   8 name bytes, 9 size int, 10 start int, 11 eta int, 12 subType int, 13 seconds left int},
 *   2 userId string, 3 link (optional) {1 text bytes, 2 URL bytes}, 4 token string},
 *   2 report (repeated) {1 unread int, 2 rc int, 3 reqId string, 4 login URL bytes, 5 syncCounter int}}.
 */
public final class NaviCache {

    // [3] file safety check form
    public static String[] serverUrls = new String[4];
    public static String uclxServerUrl;
    // [2] page safety check
    public static String[] safeServerUrls = new String[3];
    public static int downloadSafeFlag;
    public static String csiPrefix = "";
    public static int csiMaxAd;

    // server items: Integer id -> Object[]{String text, String url, String position, Integer stamp}
    private Hashtable items = new Hashtable();

    public static long[] getTimingEntry(final Widget page, final byte[] data) {
        // The offset where the sentinel bytes start in data is used as the index into the page's
        // constants.
        return (long[]) page.constants.elementAt(Block.indexOfPattern(data, PageWindow.SENTINEL_BYTES, 0));
    }

    // {text, url} of a tag-60 row; an unknown item gives an empty text
    public final Object[] fetchItem(final boolean current, final Widget page, final byte[] data, long[] entry) {
        if (entry == null) {
            entry = getTimingEntry(page, data);
        }
        // entry[1] is the item id, as decoratePage builds entries {time added, id, stamp, 60}.
        Object[] item = (Object[]) this.items.get(new Integer((int) entry[1]));
        if (item == null) {
            // Painting wants an empty text for an item no longer known; selecting gets null and
            // does nothing.
            return current ? new Object[]{"", null} : null;
        }
        // Only text and url go out, in a new array.
        return new Object[]{item[0], item[1]};
    }

    public final Object[] getCurrentItem(final Widget page, final byte[] data) {
        return this.fetchItem(false, page, data, null);
    }

    // the item's stamp, or the one saved with the page when the item is not known
    public final long timestampFor(final int id, final byte saved) {
        Object[] item = (Object[]) this.items.get(new Integer(id));
        // The Integer stamp and the saved byte are both widened to long.
        return item == null ? saved : ((Integer) item[3]).intValue();
    }

    // adds the items placed at position as tag-60 rows
    public final void decoratePage(final Widget page, final String position, final AppConfig app) {
        // Hashtable enumeration has no fixed order, so the order of rows added at one position is
        // not fixed either.
        Vector ids = new Vector();
        for (Enumeration e = this.items.keys(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            // position must not be null; items with a null position never match.
            if (position.equals(((Object[]) this.items.get(id))[2])) {
                ids.addElement(id);
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer) ids.elementAt(i)).intValue();
            // Rows span the screen and are the font height plus 4, e.g. a 16-pixel font gives 20.
            PageWindow.addEntry(page, 60, AppConfig.screenWidth, IoUtils.fontHeight(AppConfig.font) + 4,
                    new long[]{System.currentTimeMillis(), id, this.timestampFor(id, (byte) 0), 60L});
        }
    }

    public final void onSelect(final Widget page, final byte[] data, final Object value) {
        Object[] item = this.fetchItem(false, page, data, (long[]) value);
        if (item != null && item[1] != null) {
            AppConfig.current().startUrl((String) item[1], 1);
        }
    }

    public final void paintItem(final Painter painter, final Widget page, final byte[] data, final Object value) {
        Object[] item = this.fetchItem(true, page, data, (long[]) value);
        painter.setColor(Resources.colors[219]);
        painter.setFont(page.type);
        painter.drawText((String) item[0], Block.readX(data, 1), Block.readY(data, 1),
                Block.readX(data, 5), Block.readY(data, 5), 1, 2);
    }

    public static MenuItem createRoot() {
        // The answer template: item is sync's field 1, repeated, with its 13 fields in the order
        // of the class comment; only the key is required.
        MenuItem item = w.newNode(1, (byte) 3, (byte) 14, new Object[]{
                w.newNode(1, (byte) 2, (byte) 12, null), w.newNode(2, (byte) 1, (byte) 1, null),
                w.newNode(3, (byte) 1, (byte) 1, null), w.newNode(4, (byte) 1, (byte) 13, null),
                w.newNode(5, (byte) 1, (byte) 13, null), w.newNode(6, (byte) 1, (byte) 13, null),
                w.newNode(7, (byte) 1, (byte) 13, null), w.newNode(8, (byte) 1, (byte) 13, null),
                w.newNode(9, (byte) 1, (byte) 1, null), w.newNode(10, (byte) 1, (byte) 1, null),
                w.newNode(11, (byte) 1, (byte) 1, null), w.newNode(12, (byte) 1, (byte) 1, null),
                w.newNode(13, (byte) 1, (byte) 1, null)});
        MenuItem link = w.newNode(3, (byte) 1, (byte) 14, new Object[]{
                w.newNode(1, (byte) 1, (byte) 13, null), w.newNode(2, (byte) 1, (byte) 13, null)});
        // Its fields must stay in field-number order: item, userId, link, token.
        MenuItem sync = w.newNode(1, (byte) 1, (byte) 14, new Object[]{
                item, w.newNode(2, (byte) 1, (byte) 12, null), link, w.newNode(4, (byte) 1, (byte) 12, null)});
        // report is the root's repeated field 2; only rc and reqId are required.
        MenuItem report = w.newNode(2, (byte) 3, (byte) 14, new Object[]{
                w.newNode(1, (byte) 1, (byte) 1, null), w.newNode(2, (byte) 2, (byte) 1, null),
                w.newNode(3, (byte) 2, (byte) 12, null), w.newNode(4, (byte) 1, (byte) 13, null),
                w.newNode(5, (byte) 1, (byte) 1, null)});
        // The root has no field number of its own, only the struct type.
        MenuItem root = new MenuItem();
        root.type = 14;
        root.value = new Object[]{sync, report};
        return root;
    }

    // the request root; parts are chained by next from firstPart
    public static MenuItem buildReportNode(final MenuItem firstPart) {
        MenuItem root = new MenuItem();
        root.type = 14;
        root.value = new Object[]{firstPart};
        return root;
    }

    private static MenuItem part(final String reqId, final int type, final MenuItem[] args) {
        // reqId and type take fields 1 and 2, so the builders' arguments are numbered from 3; e.g.
        // buildTaskNode gives 8 fields.
        Object[] fields = new Object[args.length + 2];
        fields[0] = w.newNode(1, (byte) 2, (byte) 12, reqId);
        fields[1] = w.newNode(2, (byte) 2, (byte) 1, new Integer(type));
        for (int i = 0; i < args.length; i++) {
            fields[i + 2] = args[i];
        }
        // Each part is field 1 of the request root, repeated.
        return w.newNode(1, (byte) 3, (byte) 14, fields);
    }

    public static MenuItem buildPageItem(final String reqId, final String token, final String userId, final int syncCounter) {
        // Type 1: token and userId may be left out; syncCounter is required.
        return part(reqId, 1, new MenuItem[]{w.newNode(3, (byte) 1, (byte) 12, token),
                w.newNode(4, (byte) 1, (byte) 12, userId), w.newNode(5, (byte) 2, (byte) 1, new Integer(syncCounter))});
    }

    public static MenuItem buildTaskNode(final String reqId, final byte[] url, final byte[] cookie, final byte[] referer, final byte[] name, final int size, final int subType) {
        // Type 2: url, size and subType are required; cookie, referer and name may be left out.
        return part(reqId, 2, new MenuItem[]{w.newNode(3, (byte) 2, (byte) 13, url),
                w.newNode(4, (byte) 1, (byte) 13, cookie), w.newNode(5, (byte) 1, (byte) 13, referer),
                w.newNode(6, (byte) 1, (byte) 13, name), w.newNode(7, (byte) 2, (byte) 1, new Integer(size)),
                w.newNode(8, (byte) 2, (byte) 1, new Integer(subType))});
    }

    public static MenuItem buildSharePage(final String reqId, final String key, final byte deleteFile) {
        // Type 3: the byte deleteFile is sent widened to an int field.
        return part(reqId, 3, new MenuItem[]{w.newNode(3, (byte) 2, (byte) 12, key),
                w.newNode(4, (byte) 2, (byte) 1, new Integer(deleteFile))});
    }

    public static MenuItem buildFullInfo(final String reqId, final String key) {
        return part(reqId, 4, new MenuItem[]{w.newNode(3, (byte) 2, (byte) 12, key)});
    }

    /**
     * Type 5 has the same fields as type 4 and differs only in its type.
     */
    public static MenuItem buildDeviceInfo(final String reqId, final String key) {
        return part(reqId, 5, new MenuItem[]{w.newNode(3, (byte) 2, (byte) 12, key)});
    }

    public static MenuItem buildCheckPage(final String reqId, final String key, final byte[] name) {
        return part(reqId, 6, new MenuItem[]{w.newNode(3, (byte) 2, (byte) 12, key),
                w.newNode(4, (byte) 2, (byte) 13, name)});
    }
}
