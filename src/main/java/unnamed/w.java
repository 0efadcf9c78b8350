/*
 * Builds MenuItem protocol nodes and reads their value back by type; each getter gives a default
 * when the node or its value is null. The class also serves as the anchor for loading the /app.dat
 * resource.
 */
package unnamed;

// Protocol node helpers; also the class /app.dat is read through.
public final class w {

    // id of the app store (the store tile does nothing while it is null)
    public static String appId;

    public static MenuItem newNode(final int field, final byte rule, final byte type, final Object value) {
        MenuItem node = new MenuItem();
        node.id = (short) field;
        node.kind = rule;
        node.type = type;
        node.value = value;
        // A node without a value starts in state -1 and one with a value in state 0.
        node.state = (byte) (value == null ? -1 : 0);
        return node;
    }

    public static int getInt(final MenuItem node) {
        if (node == null || node.value == null) {
            return 0;
        }
        // The getters cast without checking, so a value of another type throws ClassCastException
        // instead of giving the default.
        return ((Integer) node.value).intValue();
    }

    public static boolean getBoolean(final MenuItem node) {
        if (node == null || node.value == null) {
            return false;
        }
        return ((Boolean) node.value).booleanValue();
    }

    public static String getString(final MenuItem node, final String def) {
        if (node == null || node.value == null) {
            return def;
        }
        return (String) node.value;
    }

    public static byte[] getBytes(final MenuItem node) {
        if (node == null || node.value == null) {
            return null;
        }
        return (byte[]) node.value;
    }
}
