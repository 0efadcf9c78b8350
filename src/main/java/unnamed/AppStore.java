/*
 * Runs a singleton grid screen of app shortcuts. Entries come from two stored records, or from a
 * bundled default list when no record exists. They are drawn as icon cells with a trailing add
 * cell and written back after each change to the list. A server reply, either a stored payload
 * passed to handleData or the answer to the POST that fetchList sends, goes through readResponse.
 * It merges the received apps into the list under the shared lock and returns a status byte, which
 * fetchList turns into navigation or a message. load must run first for the screen URL, since it
 * builds the commands, cell size and column layout that the drawing code reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

// App Store/Marketplace
public final class AppStore extends BaseScreen {

    /**
     * Horizontal gap between cells in thousandths of a width unit, set by computeLayout and
     * rescaled by the widget's scaleBase before drawList passes it as a cell attribute.
     */
    private int spacing;
    /**
     * Cells per row, 2 or 3 once computeLayout has run; drawList starts a new row group after this
     * many cells.
     */
    private short columns;
    /**
     * Times the move-mode hint has been shown; toggleMoveMode shows it while this is 0 to 4, so at
     * most five times per instance.
     */
    private int hintCount;
    /**
     * Cell width and height: resource image 71 plus 6 in each direction, which leaves the 3-unit
     * margin paintEntry uses when it draws icons at x + 3, y + 3.
     */
    private short[] cellSize;

    /**
     * Created eagerly at class load; callers reach the screen only through getInstance.
     */
    private static final AppStore instance = new AppStore();

    /**
     * Set once by load for the screen URL; it stops the commands and menu from being rebuilt and
     * tells readResponse and handleData whether the screen is already built.
     */
    private boolean loaded;
    /**
     * Set on the first loadEntries call, before anything is read, so the nested call that
     * readResponse makes while defaults are still loading returns at once.
     */
    private boolean initialized;

    /**
     * Each element is an Object[4]: an int[3] of id, state and selectable flag, then name, URL and
     * icon bytes. loadEntries appends an add cell (id -1, state 2) at the end, and getAppCount
     * leaves that last element out.
     */
    private Vector entries;
    private MenuView menu;
    private Command2 editCommand;
    private Command2 doneCommand;
    /**
     * Comma-terminated ids of state-0 apps the user removed, such as "12,40,"; a full sync drops
     * received apps whose id is listed here.
     */
    private StringBuffer orderBuffer;

    /**
     * Monitor shared by load and readResponse so that first-time setup and a list merge do not
     * interleave; both paths can nest on one thread, which Java monitors allow.
     */
    private Object lock;
    /**
     * Index of the cell picked up in move mode, or -1 when not moving.
     */
    private int movingIndex;
    /**
     * Cell that drawList gives focus to; -1 marks none.
     */
    private int selectedIndex;
    private boolean moving;

    /**
     * Cached result of loadClass, used only to reach the bundled "/app.dat" resource.
     */
    private static Class appClass;

    private AppStore() {
        super(AppConfig.current(), null);
        this.spacing = 0;
        this.columns = 0;
        this.hintCount = 0;
        this.loaded = false;
        this.initialized = false;
        this.lock = new Object();
        this.selectedIndex = -1;
        this.moving = false;
        this.movingIndex = -1;
        this.editCommand = null;
        this.doneCommand = null;
    }

    public static AppStore getInstance() {
        return instance;
    }

    /**
     * Linear search by id (the first int of an entry's info array). When searching the live list,
     * the trailing add cell is skipped, so its id -1 can never match.
     */
    private int indexOfEntry(Vector targetVector, Object[] targetEntry) {
        // Use the app count rather than the size so the add cell is excluded.
        int count = targetVector == this.entries ? this.getAppCount() : targetVector.size();
        int targetId = ((int[]) targetEntry[0])[0];

        for (int i = 0; i < count; ++i) {
            if (((int[]) ((Object[]) targetVector.elementAt(i))[0])[0] == targetId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Works out how many leading entries fit in storage after keeping a 30720-byte reserve. Each
     * entry costs 6 bytes plus its encoded name and URL lengths plus its icon length. For example,
     * with 1000 bytes left over the reserve, a first entry of 10 + 20 + 500 leaves 464; if a
     * second entry has a 500-byte icon, the result goes negative and 1 is returned.
     */
    private int countFittingEntries() {
        int remaining;
        if ((remaining = Resources.getAvailableBytes() - 30720) > 0) {
            int count = this.getAppCount();

            for (int i = 0; i < count; ++i) {
                byte[] icon = this.getIcon(i);
                remaining -= 6 + IoUtils.encodeText(this.getName(i)).length()
                        + IoUtils.encodeText(this.getUrl(i)).length()
                        + (icon == null ? 0 : icon.length);
                // The entry that makes the budget negative is not counted, so the index equals the
                // number of entries that fit.
                if (remaining < 0) {
                    return i;
                }
            }

            return count;
        } else {
            return 0;
        }
    }

    /**
     * Builds the screen once, only when asked for the app-store URL. The cell size is set first
     * because computeLayout and drawList read it. The options menu carries command codes 102 to
     * 105, which filterCommand and handleCommand interpret. Layout or drawing failures are
     * swallowed, and the soft commands are installed regardless.
     */
    public final void load(Widget rootWidget) {
        if ("ext:lp:lp_appstore".equals(rootWidget.url)) {
            synchronized (this.lock) {
                if (this.loaded) {
                    return;
                }
                this.loaded = true;
                this.cellSize = new short[2];
                Image cellImage = Resources.getImage(71);
                this.cellSize[0] = (short) (cellImage.getWidth() + 6);
                this.cellSize[1] = (short) (cellImage.getHeight() + 6);
                this.editCommand = new Command2(Strings.get(655), (short) -1);
                this.doneCommand = new Command2(Strings.get(117), (short) -1);
                this.optionsMenu = new MenuView(10, -128, this.app, (byte) 0);
                this.optionsMenu.addItem(Strings.get(4), (byte) 102, null);
                this.optionsMenu.addItem(Strings.get(411), (byte) 103, null);
                this.optionsMenu.addItem(Strings.get(654), (byte) 104, null);
                this.optionsMenu.addItem(Strings.get(18), (byte) 105, null);
                this.leftCommand = new Command2(Strings.get(3), (short) -1);
                // The menu that showMenu opens is the same options menu.
                this.menu = this.optionsMenu;
                // Entries must exist before layout, since drawList iterates them.
                this.loadEntries();

                try {
                    this.computeLayout();
                    this.drawList(rootWidget);
                } catch (Exception e) {
                }

                this.app.getWindow().setCommands(this.leftCommand, null);
            }
        }
    }

    /**
     * Reads record 23 as an order string, a count byte and per entry an int id, two bytes and two
     * UTF strings. Record 24 then supplies one length-prefixed icon per entry in the same order.
     * Whatever happens, the finally block appends the add cell last. When record 23 is absent, the
     * bundled defaults are parsed and merged through handleData.
     */
    private void loadEntries() {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        this.entries = new Vector();
        this.orderBuffer = new StringBuffer();
        DataInputStream dataIn = null;
        ByteArrayInputStream bytesIn = null;
        boolean useDefaults = true;

        try {
            byte[] data;
            if ((data = Resources.readRecord(Resources.recordIds[23])) != null) {
                useDefaults = false;
                bytesIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bytesIn);
                // The removed-ids string is stored first, ahead of the entry count.
                this.orderBuffer = new StringBuffer(dataIn.readUTF());
                // A signed byte: counts above 127 read back as negative and the loop reads
                // nothing.
                byte count = dataIn.readByte();

                for (int i = 0; i < count; ++i) {
                    Object[] entry = new Object[4];
                    int[] info = new int[3];
                    entry[0] = info;
                    info[0] = dataIn.readInt();
                    info[1] = dataIn.readByte();
                    info[2] = dataIn.readByte();
                    entry[1] = dataIn.readUTF();
                    entry[2] = dataIn.readUTF();
                    this.entries.addElement(entry);
                }

                IoUtils.close(bytesIn);
                bytesIn = null;
                IoUtils.close((InputStream) dataIn);
                dataIn = null;
                byte[] iconData;
                if ((iconData = Resources.readRecord(Resources.recordIds[24])) != null) {
                    bytesIn = new ByteArrayInputStream(iconData);
                    dataIn = new DataInputStream(bytesIn);

                    for (int i = 0; i < count; ++i) {
                        Object[] entry = (Object[]) this.entries.elementAt(i);
                        int length = dataIn.readInt();
                        byte[] icon = null;
                        // A zero length, as saveEntries writes for entries without an icon, leaves
                        // the icon null.
                        if (length > 0) {
                            icon = new byte[length];
                            dataIn.read(icon);
                        }

                        entry[3] = icon;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            IoUtils.close(bytesIn);
            IoUtils.close((InputStream) dataIn);
            // Added in finally so the list ends with the add cell even when reading fails partway.
            this.entries.addElement(new Object[]{new int[]{-1, 2, 0}, Strings.get(653), null, null});
        }

        if (useDefaults) {
            // nothing stored yet: read the bundled default list
            Hashtable defaults = new Hashtable(1);
            InputBuffer buffered = null;
            DataInputStream resourceData = null;
            InputStream resourceIn = null;

            try {
                // The class object is only a handle for getResourceAsStream; the path "/app.dat"
                // is absolute within the application's resources.
                resourceIn = (appClass == null ? (appClass = loadClass("unnamed.w")) : appClass).getResourceAsStream("/app.dat");
                buffered = new InputBuffer(resourceIn);
                resourceData = new DataInputStream(buffered);
                NodeSerializer serializer;
                (serializer = new NodeSerializer(AppConfig.current(), null, null, resourceData, buffered)).taskHandler = new TaskHandler(null);
                serializer.loadInto(defaults);
            } catch (Exception e) {
            } finally {
                IoUtils.close(buffered);
                IoUtils.close((InputStream) resourceData);
                IoUtils.close(resourceIn);
            }

            // Goes through readResponse in full-sync mode. Its nested loadEntries call returns
            // immediately because initialized is already true, and the merged result is saved, so
            // the next start reads the records instead.
            this.handleData(defaults);
        }
    }

    /**
     * Writes the two records read by loadEntries, limited to the entries countFittingEntries
     * allows, so trailing entries that do not fit are left out of storage. The add cell is not
     * written. Returns false when any step throws.
     */
    private synchronized boolean saveEntries() {
        DataOutputStream dataOut = null;
        ByteArrayOutputStream bytesOut = null;

        try {
            bytesOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(bytesOut)).writeUTF(IoUtils.encodeText(this.orderBuffer.toString()));
            int count = this.countFittingEntries();
            dataOut.writeByte(count);

            for (int i = 0; i < count; ++i) {
                dataOut.writeInt(this.getId(i));
                dataOut.writeByte(this.getState(i));
                // Stores the computed selectable flag in the third info slot, so on reload info[2]
                // holds that result rather than the value received from the server.
                dataOut.writeByte(this.isSelectable(i) ? 1 : 0);
                dataOut.writeUTF(this.getName(i));
                dataOut.writeUTF(this.getUrl(i));
            }

            Resources.writeRecord(Resources.recordIds[23], bytesOut.toByteArray());
            IoUtils.close(dataOut);
            dataOut = null;
            IoUtils.close(bytesOut);
            bytesOut = null;
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);

            // Icons go to a separate record in the same order and count, each as an int length
            // followed by the bytes; 0 stands for no icon.
            for (int i = 0; i < count; ++i) {
                byte[] icon;
                if ((icon = this.getIcon(i)) == null) {
                    dataOut.writeInt(0);
                } else {
                    dataOut.writeInt(icon.length);
                    dataOut.write(icon);
                }
            }

            Resources.writeRecord(Resources.recordIds[24], bytesOut.toByteArray());
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.close(dataOut);
            IoUtils.close(bytesOut);
        }

        return true;
    }

    private int getId(int entryIndex) {
        return ((int[]) ((Object[]) this.entries.elementAt(entryIndex))[0])[0];
    }

    private byte getState(int entryIndex) {
        return (byte) ((int[]) ((Object[]) this.entries.elementAt(entryIndex))[0])[1];
    }

    /**
     * True for state 1, or for state 0 when the entry's third info value is 1; state 2, the add
     * cell, is false.
     */
    private boolean isSelectable(int entryIndex) {
        byte state;
        if ((state = this.getState(entryIndex)) != 1 && (state != 0 || ((int[]) ((Object[]) this.entries.elementAt(entryIndex))[0])[2] != 1)) {
            return false;
        } else {
            return true;
        }
    }

    public final String getName(int entryIndex) {
        return (String) ((Object[]) this.entries.elementAt(entryIndex))[1];
    }

    private String getUrl(int entryIndex) {
        return (String) ((Object[]) this.entries.elementAt(entryIndex))[2];
    }

    private byte[] getIcon(int entryIndex) {
        return (byte[]) ((Object[]) this.entries.elementAt(entryIndex))[3];
    }

    /**
     * Joins the ids of real apps with a backtick and no trailing separator, e.g. ids 5 and 9 give
     * "5`9"; the add cell is left out.
     */
    public final String joinIds() {
        StringBuffer buffer = new StringBuffer();
        int count = this.getAppCount();

        for (int i = 0; i < count; ++i) {
            buffer.append(this.getId(i));
            if (i < count - 1) {
                buffer.append("`");
            }
        }

        return buffer.toString();
    }

    /**
     * Frames a request as a 16-byte header ("AS", bytes 0 and 1, 12 zero bytes) followed by the
     * encoded body. readResponse expects the same 16-byte layout: it skips 3 bytes, reads the 4th
     * as a flag and skips 12. Returns null if anything throws.
     */
    private static byte[] buildRequest(int id) {
        byte[] result = null;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);

        try {
            dataOut.write(IoUtils.toBytes("AS"));
            dataOut.writeByte(0);
            dataOut.writeByte(1);
            dataOut.write(new byte[12]);
            dataOut.write(buildRequestBody(id));
            return bytesOut.toByteArray();
        } catch (Exception e) {
            return result;
        } finally {
            IoUtils.close(bytesOut);
            IoUtils.close(dataOut);
        }
    }

    /**
     * Builds a three-part node tree: the user id, a client-info group (device key, client name,
     * version, id, channel) and a device-info group (IMEI, server key, screen width and full
     * height, IMSI, SMS center). It is serialized with NodeSerializer and then passed through
     * Codec.encode; on an exception the raw body, or null, is returned instead.
     */
    private static byte[] buildRequestBody(int id) {
        byte[] body = null;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);

        try {
            MenuItem request = new MenuItem();
            MenuItem idNode = w.newNode(1, (byte) 2, (byte) 12, String.valueOf(id));
            MenuItem deviceKeyNode = w.newNode(1, (byte) 2, (byte) 12, IoUtils.encodeText(AppConfig.deviceKey));
            MenuItem clientNameNode = w.newNode(2, (byte) 2, (byte) 12, AppConfig.clientName);
            MenuItem clientVersionNode = w.newNode(3, (byte) 2, (byte) 12, AppConfig.clientVersion);
            MenuItem clientIdNode = w.newNode(4, (byte) 2, (byte) 12, AppConfig.clientId);
            MenuItem channelIdNode = w.newNode(5, (byte) 2, (byte) 12, AppConfig.channelId);
            MenuItem clientInfo = w.newNode(2, (byte) 2, (byte) 14, new Object[]{deviceKeyNode, clientNameNode, clientVersionNode, clientIdNode, channelIdNode});
            MenuItem imeiNode = w.newNode(1, (byte) 2, (byte) 12, IoUtils.encodeText(DeviceProfile.getInstance().imei));
            MenuItem serverKeyNode = w.newNode(2, (byte) 2, (byte) 12, IoUtils.encodeText(AppConfig.serverKey));
            MenuItem sizeANode = w.newNode(3, (byte) 2, (byte) 1, new Integer(AppConfig.screenWidth));
            MenuItem sizeBNode = w.newNode(4, (byte) 2, (byte) 1, new Integer(AppConfig.fullHeight));
            MenuItem imsiNode = w.newNode(5, (byte) 1, (byte) 12, DeviceProfile.getInstance().imsi);
            MenuItem smsCenterNode = w.newNode(6, (byte) 1, (byte) 12, DeviceProfile.getInstance().smsCenter);
            MenuItem deviceInfo = w.newNode(3, (byte) 2, (byte) 14, new Object[]{imeiNode, serverKeyNode, sizeANode, sizeBNode, imsiNode, smsCenterNode});
            request.type = 14;
            request.value = new Object[]{idNode, clientInfo, deviceInfo};
            NodeSerializer.write(dataOut, request);
            return Codec.encode(body = bytesOut.toByteArray());
        } catch (Exception e) {
            return body;
        } finally {
            IoUtils.close(bytesOut);
            IoUtils.close(dataOut);
        }
    }

    /**
     * Converts one received node into the Object[4] layout of entries. Children 0 to 4 give id,
     * state, selectable flag, name and URL; child 5 is skipped. Child 6 chooses the icon: 1 means
     * inline bytes from child 8. Any other value loads "/app/<name>.png" using the name in child
     * 7, and a failed load leaves the icon null.
     */
    private Object[] parseEntry(MenuItem entryNode) {
        Object[] entry = new Object[4];
        int[] info = new int[3];
        entry[0] = info;
        info[0] = w.getInt(NodeSerializer.getChild(entryNode, 0));
        info[1] = w.getInt(NodeSerializer.getChild(entryNode, 1));
        info[2] = w.getBoolean(NodeSerializer.getChild(entryNode, 2)) ? 1 : 0;
        entry[1] = w.getString(NodeSerializer.getChild(entryNode, 3), (String) null);
        entry[2] = w.getString(NodeSerializer.getChild(entryNode, 4), (String) null);
        int iconSource = w.getInt(NodeSerializer.getChild(entryNode, 6));
        byte[] icon = null;
        if (iconSource == 1) {
            icon = w.getBytes(NodeSerializer.getChild(entryNode, 8));
        } else {
            String iconName = w.getString(NodeSerializer.getChild(entryNode, 7), (String) null);

            try {
                icon = IoUtils.readIcon(new StringBuffer().append("/app/").append(iconName).append(".png").toString(), this);
            } catch (Exception e) {
            }
        }

        entry[3] = icon;
        return entry;
    }

    /**
     * Parses a reply and merges it into the list under the lock. Mode 0 is a full sync and mode 1
     * adds apps. Element 0 of the result is a status: 0 list grew, 1 same size, 2 parse failure, 3
     * server refused with element 1 as its text, 4 an app was already present, 5 too many
     * installed. Whenever the list changes, it is saved before returning.
     */
    private Object[] readResponse(DataInputStream inputStream, byte mode) {
        Object[] result = new Object[2];
        synchronized (this.lock) {
            if (!this.loaded) {
                this.loadEntries();
            }

            ByteArrayOutputStream bodyBuffer = null;

            try {
                // 3 header bytes, a flag byte (1 = body must be unwrapped first), 12 reserved bytes
                inputStream.skip(3L);
                byte flag = inputStream.readByte();
                inputStream.skip(12L);
                // With flag 1, the rest of the stream is buffered and re-read from an offset. When
                // findOffset returns 10, reading starts at byte 8; otherwise it starts at byte 2,
                // and in both cases length minus the found offset bytes are taken.
                if (flag == 1) {
                    bodyBuffer = new ByteArrayOutputStream();

                    int read;
                    while ((read = inputStream.read()) >= 0) {
                        bodyBuffer.write(read);
                    }

                    byte[] body;
                    int offset;
                    int start = (offset = IoUtils.findOffset(body = bodyBuffer.toByteArray())) == 10 ? 8 : 2;
                    ByteArrayInputStream bodyIn = new ByteArrayInputStream(body, start, body.length - offset);
                    inputStream = new DataInputStream(bodyIn);
                }

                // Declares the expected shape before reading: a status int, an optional message,
                // and a repeated entry group whose nine children match the indices parseEntry
                // reads.
                MenuItem root = new MenuItem();
                MenuItem statusNode = w.newNode(1, (byte) 2, (byte) 1, null);
                MenuItem messageNode = w.newNode(2, (byte) 1, (byte) 12, null);
                MenuItem idNode = w.newNode(1, (byte) 2, (byte) 1, null);
                MenuItem stateNode = w.newNode(2, (byte) 2, (byte) 1, null);
                MenuItem selectableNode = w.newNode(3, (byte) 2, (byte) 11, null);
                MenuItem nameNode = w.newNode(4, (byte) 2, (byte) 12, null);
                MenuItem urlNode = w.newNode(5, (byte) 2, (byte) 12, null);
                MenuItem optionalTextNode = w.newNode(6, (byte) 1, (byte) 12, null);
                MenuItem iconSourceNode = w.newNode(7, (byte) 2, (byte) 1, null);
                MenuItem iconNameNode = w.newNode(8, (byte) 1, (byte) 12, null);
                MenuItem iconDataNode = w.newNode(9, (byte) 1, (byte) 13, null);
                MenuItem parsedNode = w.newNode(3, (byte) 3, (byte) 14, new Object[]{idNode, stateNode, selectableNode, nameNode, urlNode, optionalTextNode, iconSourceNode, iconNameNode, iconDataNode});
                root.type = 14;
                root.value = new Object[]{statusNode, messageNode, parsedNode};
                NodeSerializer.read(inputStream, root);
                // A status of 0 ends the merge without touching the list, returning status 3 and
                // the server text.
                if (w.getInt(NodeSerializer.getChild(root, 0)) == 0) {
                    result[0] = new Byte((byte) 3);
                    result[1] = w.getString(NodeSerializer.getChild(root, 1), (String) null);
                    return result;
                }

                MenuItem entryNode = NodeSerializer.getChild(root, 2);
                int count = this.getAppCount();
                Vector received = new Vector();
                boolean fullSync = mode == 0;
                // Received entries are collected by following next links from the first entry
                // node, but only when its state is 0.
                if (entryNode.state == 0) {
                    do {
                        received.addElement(this.parseEntry(entryNode));
                    } while ((entryNode = entryNode.next) != null);
                }

                Vector merged = new Vector();
                boolean duplicate = false;
                StringBuffer order;
                // Full sync: first, received apps the user removed (ids in orderBuffer) are
                // discarded, and the new order string keeps only the ids that were actually
                // received again. Then existing state-0 apps are replaced by their fresh copy or
                // dropped if it is absent. Apps in other states are kept as they are. Received
                // apps not matched anywhere are appended.
                if (fullSync) {
                    order = new StringBuffer();
                    if (this.orderBuffer.length() > 0) {
                        String[] ids = IoUtils.split(this.orderBuffer.toString(), ",");

                        for (int i = 0; i < ids.length; ++i) {
                            for (int j = received.size() - 1; j >= 0; --j) {
                                int id = ((int[]) ((Object[]) received.elementAt(j))[0])[0];
                                if (IoUtils.parseInt(ids[i]) == id) {
                                    order.append(id);
                                    order.append(",");
                                    received.removeElementAt(j);
                                    break;
                                }
                            }
                        }
                    }

                    for (int i = 0; i < count; ++i) {
                        if (this.getState(i) == 0) {
                            int found;
                            if ((found = this.indexOfEntry(received, (Object[]) this.entries.elementAt(i))) >= 0) {
                                merged.addElement(received.elementAt(found));
                                received.removeElementAt(found);
                            }
                        } else {
                            merged.addElement(this.entries.elementAt(i));
                            // a received copy of a kept app is not appended again
                            int found;
                            if ((found = this.indexOfEntry(received, (Object[]) this.entries.elementAt(i))) >= 0) {
                                received.removeElementAt(found);
                            }
                        }
                    }

                    int size = received.size();

                    for (int i = 0; i < size; ++i) {
                        merged.addElement(received.elementAt(i));
                    }
                } else {
                    // Adding is refused once 50 or more entries have state 1.
                    if (this.countInstalled() >= 50) {
                        result[0] = new Byte((byte) 5);
                        return result;
                    }

                    order = new StringBuffer(this.orderBuffer.toString());

                    for (int i = 0; i < count; ++i) {
                        merged.addElement(this.entries.elementAt(i));
                    }

                    int size = received.size();

                    for (int i = 0; i < size; ++i) {
                        Object[] entry = (Object[]) received.elementAt(i);
                        // An id already in the list marks a duplicate and is not appended again.
                        if (this.indexOfEntry(this.entries, entry) >= 0) {
                            duplicate = true;
                        } else {
                            merged.addElement(entry);
                            String key = new StringBuffer().append(((int[]) entry[0])[0]).append(",").toString();
                            int position;
                            // Both strings get a leading comma so that only whole ids match. For
                            // order "112,12," and key "12,", ",112,12,".indexOf(",12,") is 4, and
                            // deleting 4 to 7 leaves "112,".
                            if ((position = ("," + order.toString()).indexOf("," + key)) >= 0) {
                                order.delete(position, position + key.length());
                            }
                        }
                    }
                }

                // A duplicate that added nothing returns status 4 without replacing or saving the
                // list.
                if (duplicate) {
                    result[0] = new Byte((byte) 4);
                    if (merged.size() == count) {
                        return result;
                    }
                } else if (merged.size() == count) {
                    result[0] = new Byte((byte) 1);
                } else {
                    result[0] = new Byte((byte) 0);
                }

                // The add cell is taken from the old list at index count and re-appended so it
                // stays last.
                merged.addElement(this.entries.elementAt(count));
                this.entries = null;
                this.entries = merged;
                this.orderBuffer = order;
                this.saveEntries();
                return result;
            } catch (Exception e) {
                result[0] = new Byte((byte) 2);
                return result;
            } finally {
                IoUtils.close(bodyBuffer);
                IoUtils.close((InputStream) inputStream);
            }
        }
    }

    /**
     * Processes the "app_store" node's byte payload as a full sync. Payloads of length 0 or 1 are
     * ignored. The list is redrawn only when the screen is already built and the merge grew the
     * list. The node's value is then cleared so the same payload is not merged twice.
     */
    public final void handleData(Hashtable data) {
        MenuItem node;
        if ((node = (MenuItem) data.get("app_store")) != null && node.value != null) {
            byte[] payload;
            if ((payload = (byte[]) node.value).length <= 1) {
                return;
            }
            DataInputStream dataIn = null;
            ByteArrayInputStream bytesIn = null;

            try {
                bytesIn = new ByteArrayInputStream(payload);
                dataIn = new DataInputStream(bytesIn);
                Object[] result = this.readResponse(dataIn, (byte) 0);
                if (this.loaded && ((Byte) result[0]).byteValue() == 0) {
                    this.drawList(this.widget);
                }
            } catch (Exception e) {
            } finally {
                IoUtils.close(bytesIn);
                IoUtils.close((InputStream) dataIn);
            }

            node.value = null;
        }
    }

    /**
     * Size minus one, excluding the trailing add cell; every loop over real apps relies on this.
     */
    private int getAppCount() {
        return this.entries.size() - 1;
    }

    /**
     * Counts entries in state 1; the 50 limit in readResponse and installAll uses this count.
     */
    private int countInstalled() {
        int installed = 0;
        int count = this.getAppCount();

        for (int i = 0; i < count; ++i) {
            if (this.getState(i) == 1) {
                ++installed;
            }
        }

        return installed;
    }

    /**
     * Opens the options menu at the focused widget, but not while move mode is on.
     */
    public final void showMenu() {
        PageWindow window = this.app.getWindow();
        Widget current = this.app.getWindow().getSelectedResolved();
        if (!this.isEnabledState()) {
            return;
        }
        window.openMenu(current, -1, -1, this.menu);
        window.requestFullRepaint();
    }

    /**
     * Creates the screen widget lazily and marks it with the URL that load checks and this object
     * as its handler.
     */
    public final Widget getScreen() {
        if (this.widget == null) {
            this.widget = Widget.createDefault();
            this.widget.setUrl("ext:lp:lp_appstore");
            this.widget.usageFlags = 4;
            this.widget.setTitle(Strings.get(653));
            this.widget.enableMaxFlag();
            this.widget.handler = this;
        }

        return this.widget;
    }

    /**
     * Rebuilds the grid content: each entry, including the add cell, becomes a 48-type cell
     * carrying its index as an Integer, which getFocusedIndex and paintEntry read back. A new row
     * group starts when (i + 1) % columns == 1. With 3 columns, that happens at i = 3, 6 and 9.
     * The cell at selectedIndex receives focus afterwards.
     */
    private void drawList(Widget rootWidget) {
        if (this.widget != null) {
            this.widget.release(true);
            this.widget.refresh();
            this.widget.usageFlags |= 6;
            this.widget.setFlagBit(9);
            this.widget.setPendingAll(AppConfig.contentTop, AppConfig.screenWidth, AppConfig.contentBottom - AppConfig.contentTop);
            this.widget.setSize(AppConfig.screenWidth, AppConfig.contentBottom - this.widget.pendingY);
            this.widget.enableMaxFlag();
            this.widget.setTitle(Strings.get(653));
        }

        Block focused = null;
        int focusedColumn = -1;
        short[] cell = this.cellSize;
        int count = this.entries.size();
        Attributes rowSpacer;
        (rowSpacer = new Attributes()).set(22, 10000, (byte) 9);
        Attributes cellSpacer;
        (cellSpacer = new Attributes()).set(25, this.spacing, (byte) 9);
        rootWidget.initBuffers(true);
        rootWidget.setAttributesFrom(rowSpacer);
        rootWidget.beginGroup();

        for (int i = 0; i < count; ++i) {
            // Needs columns to be nonzero, so computeLayout has to have run first.
            if (i > 0 && (i + 1) % this.columns == 1) {
                rootWidget.popBlock();
                rootWidget.setAttributesFrom(rowSpacer);
                rootWidget.beginGroup();
            }

            if (i == this.selectedIndex) {
                focused = rootWidget.current;
                focusedColumn = this.selectedIndex % this.columns;
            }

            rootWidget.setAttributesFrom(cellSpacer);
            PageWindow.addEntry(rootWidget, 48, cell[0], cell[1], new Integer(i));
        }

        rootWidget.popBlock();
        rootWidget.finishLayout(true);
        // focused stays null and the column -1 when selectedIndex matches no cell.
        rootWidget.interpreter.markAt(focused, focusedColumn, 2);
    }

    /**
     * With true, focus goes to size - 2, the last real app, which fetchList uses so a newly added
     * app is focused; otherwise the currently focused cell is kept.
     */
    private void updateSelection(boolean clearSelection) {
        if (clearSelection) {
            this.selectedIndex = this.entries.size() - 2;
        } else {
            this.selectedIndex = getFocusedIndex(this.widget);
        }
    }

    public final int getIndexFor(Widget widget) {
        if (widget != this.widget) {
            return -1;
        } else {
            return getFocusedIndex(this.widget);
        }
    }

    /**
     * Only a current cell of type 48, as drawList adds, yields an index. The sentinel pattern's
     * offset in the cell bytes selects the Integer stored in the widget's constants; any other
     * cell gives -1.
     */
    private static int getFocusedIndex(Widget widget) {
        if (widget == null) {
            return -1;
        } else {
            byte[] data;
            if ((data = widget.getCurrentBytes()) != null && data[0] == 48) {
                int position = Block.indexOfPattern(data, PageWindow.SENTINEL_BYTES, 0);
                return (Integer) widget.constants.elementAt(position);
            } else {
                return -1;
            }
        }
    }

    /**
     * Narrow screens (app width under 240) use 2 columns when the width exceeds two cells, and
     * wider screens use 3. The spare width is divided into 3 or 4 gaps, scaled by 1000. For
     * example, width 176 and cell 56 give (176 - 112) * 1000 / 3 = 21333. A scaleBase other than
     * 256 rescales this by 256 / scale.
     */
    private void computeLayout() {
        short width = this.app.getWindow().getSelectedResolved().width;
        short scale = this.widget.scaleBase;
        if (this.app.getWidth() < 240 && width > this.cellSize[0] << 1) {
            this.columns = 2;
            this.spacing = (width - (this.cellSize[0] << 1)) * 1000 / 3;
        } else if (this.app.getWidth() >= 240) {
            this.columns = 3;
            this.spacing = (width - this.cellSize[0] * this.columns) * 1000 >> 2;
        }

        if (scale != 256) {
            this.spacing = (this.spacing << 8) / scale;
        }
    }

    /**
     * Draws one cell. The last index uses resource image 71, and other indices decode their stored
     * icon bytes, so an entry without an icon is drawn empty. In move mode the picked-up cell is
     * outlined and filled first so the image stays on top. Resource image 72 is drawn over the
     * cell only when Resources.isEnabled() and DeviceProfile.lacksCap3() both hold.
     */
    public final boolean paintEntry(Painter painter, byte[] cellData, Object indexObj) {
        painter.save();
        int x = Block.readX(cellData, 1);
        int y = Block.readY(cellData, 1);
        int index = (Integer) indexObj;
        byte[] icon;
        Image cellImage = index == this.entries.size() - 1 ? Resources.getImage(71)
                : (icon = this.getIcon(index)) != null ? IoUtils.decodeImage(icon, icon.length) : null;

        if (this.moving && index == this.movingIndex) {
            painter.setColor(Resources.colors[406]);
            painter.drawRect(x, y, this.cellSize[0], this.cellSize[1]);
            painter.setColor(Resources.colors[407]);
            painter.fillRect(x, y, this.cellSize[0], this.cellSize[1]);
        }

        if (cellImage != null) {
            painter.drawImage(cellImage, x + 3, y + 3, 20);
        }

        Image overlayImage;
        if (Resources.isEnabled() && DeviceProfile.lacksCap3() && (overlayImage = Resources.getImage(72)) != null) {
            painter.drawImage(overlayImage, x + 3, y + 3, 20);
        }

        painter.restore();
        return true;
    }

    private Widget currentWidget() {
        return this.app.getWindow().getSelectedResolved();
    }

    /**
     * Codes 102 to 105 come from the options menu. 105 does not remove anything itself: it posts
     * notice 106, whose label getOptionLabels builds from the app's name, and 106 performs the
     * removal.
     */
    public final void handleCommand(byte commandId, Object payload) {
        Widget current = this.currentWidget();
        switch (commandId) {
        case 102:
            this.openApp(getFocusedIndex(this.widget));
            return;
        case 103:
            this.installAll();
            return;
        case 104:
            if (current.targetIndex >= 0) {
                this.toggleMoveMode();
                return;
            }
            break;
        case 105:
            if (current.targetIndex >= 0) {
                this.postCommand((byte) 106);
                return;
            }
            break;
        case 106: {
            int index = getFocusedIndex(this.widget);
            // The add cell (state 2) is never removed.
            if (2 != this.getState(index)) {
                // Remembering a removed state-0 app's id stops the next full sync from bringing it
                // back.
                if (this.getState(index) == 0) {
                    this.orderBuffer.append(this.getId(index));
                    this.orderBuffer.append(",");
                }

                this.entries.removeElementAt(index);
                this.saveEntries();
                // Focus is read back before redrawing so the grid keeps the current cell focused
                // after the list shrinks.
                this.updateSelection(false);
                this.drawList(this.currentWidget());
                this.app.getWindow().requestFullRepaint();
            }
            break;
        }
        default:
            break;
        }
    }

    public final void handleAction(byte keyEvent) {
        this.handleCommand(keyEvent, null);
    }

    public final void onCommand(Command2 command) {
        if (command == null) {
            return;
        }
        // The left soft command opens the options menu and the right one moves the app to state
        // 21; anything else is passed to the window.
        if (command == this.leftCommand) {
            this.optionsMenu.open(this.app.getWindow());
            this.app.getWindow().requestFullRepaint();
            return;
        }
        if (command == this.rightCommand) {
            this.app.setState((byte) 21);
            return;
        }
        this.app.getWindow().dispatchCommand(command);
    }

    public final boolean isEnabledState() {
        if (!this.moving) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An open options menu or window overlay takes keys first. Key -7 checks for the Done command,
     * ending move mode, and key -6 checks for the Edit command, dropping the moved app, before
     * either command is dispatched. Keys 8 and 53 drop the moved app in move mode, start
     * installation on the add cell, or open the focused app. Key 49 opens the menu, and other keys
     * go to the window, after which the commands are refreshed for the new focus.
     */
    public final void handleKey(int keyCode, int[] payload) {
        MenuView activeMenu;
        if ((activeMenu = this.optionsMenu) != null && activeMenu.active == 1) {
            activeMenu.handleKey(keyCode);
        } else if (this.app.getWindow().overlay != null && this.app.getWindow().overlay.active == 1) {
            this.app.getWindow().overlay.handleKey(keyCode);
        } else {
            switch (keyCode) {
            case -7: {
                Command2 command;
                if ((command = this.app.getWindow().getEffectiveRightCommand()) == this.doneCommand) {
                    this.toggleMoveMode();
                }

                this.onCommand(command);
                break;
            }
            case -6: {
                Command2 command;
                if ((command = this.app.getWindow().getEffectiveLeftCommand()) == this.editCommand) {
                    this.moveEntry();
                }

                this.onCommand(command);
                break;
            }
            case 8:
            case 53:
                if (this.moving) {
                    this.moveEntry();
                } else if (getFocusedIndex(this.widget) == this.entries.size() - 1) {
                    this.installAll();
                } else {
                    this.openApp(getFocusedIndex(this.widget));
                }
                break;
            case 49:
                this.showMenu();
                break;
            default:
                this.app.getWindow().handleKey(keyCode, payload);
                this.refreshCommands();
            }
        }
    }

    /**
     * Drops the picked-up app on the focused cell; it does nothing on the source cell or the add
     * cell. Removing before inserting places the app exactly at the focused index: from 1 to 3 in
     * [A,B,C,D,E] gives [A,C,D,B,E]. Move mode ends only when saving succeeds.
     */
    private void moveEntry() {
        if (this.movingIndex != getFocusedIndex(this.widget) && getFocusedIndex(this.widget) != this.entries.size() - 1) {
            int from = this.movingIndex;
            int to = getFocusedIndex(this.widget);
            Object entry = this.entries.elementAt(from);
            this.entries.removeElementAt(from);
            this.entries.insertElementAt(entry, to);
            if (this.saveEntries()) {
                this.refreshCommands();
                this.toggleMoveMode();
            }
        }
    }

    /**
     * In move mode, Edit is offered only when focus is on a real cell other than the source; Done
     * is always offered.
     */
    private void refreshCommands() {
        int index;
        if ((index = getFocusedIndex(this.widget)) < 0) {
            return;
        }
        if (this.moving) {
            if (this.movingIndex != index && index != this.getAppCount()) {
                this.setCommands(this.editCommand, this.doneCommand);
            } else {
                this.setCommands(null, this.doneCommand);
            }
        }

        this.app.getWindow().requestLightRepaint();
    }

    /**
     * Entering move mode records the focused cell as the source and shows one of two hint strings,
     * chosen by Resources.modeFlag. Leaving it restores the normal left command, which setCommands
     * pairs with the app's default right command.
     */
    private void toggleMoveMode() {
        if (this.moving) {
            this.moving = false;
            this.movingIndex = -1;
            this.setCommands(this.leftCommand, null);
        } else {
            this.movingIndex = getFocusedIndex(this.widget);
            this.moving = true;
            if (this.hintCount <= 4) {
                if (Resources.modeFlag == 1) {
                    this.app.showNotice(Strings.get(663));
                } else {
                    this.app.showNotice(Strings.get(662));
                }

                ++this.hintCount;
            }

            this.setCommands(this.editCommand, this.doneCommand);
        }

        // Bumps the widget's revision counter before the full repaint.
        ++this.widget.revision;
        this.app.getWindow().requestFullRepaint();
    }

    /**
     * Negative indices, as getFocusedIndex returns with no app cell focused, are ignored.
     */
    private void openApp(int index) {
        if (index < 0) {
            return;
        }
        this.app.startUrl(this.getUrl(index), 1);
    }

    /**
     * Requires w.appId. Below 50 installed apps it opens "ext:app_is_id:<appId>"; at the limit it
     * posts notice 103 instead, labelled with the same text as readResponse's status 5.
     */
    private void installAll() {
        if (w.appId == null) {
            return;
        }
        if (this.countInstalled() < 50) {
            String url = new StringBuffer().append("ext:app_is_id:").append(w.appId).toString();
            this.app.startUrl(url, 0);
            return;
        }
        this.postCommand((byte) 103);
    }

    /**
     * Keeps only what follows the "ext:app_dl_id:" marker, so "ext:app_dl_id:abc" opens "abc".
     */
    public final synchronized void handleDownloadUrl(String responseData) {
        String url = responseData.substring(responseData.indexOf("ext:app_dl_id:") + "ext:app_dl_id:".length());
        this.app.startUrl(url, 67);
    }

    /**
     * idList is "userId|url". The request is tried at most three times: a null result is retried
     * unless the task handler is no longer ready, which ends the call silently. Three failures
     * show message 657. Statuses 0 and 1 show the grid with the newest app focused; 3 opens the
     * server's text as a URL.
     */
    public final void fetchList(String idList, TaskHandler taskHandler) {
        int attempts = 0;
        Object[] result = null;
        if (idList == null) {
            return;
        }
        String[] parts = IoUtils.split(idList, "|");

        while (result == null) {
            if (attempts > 2) {
                this.showMessage(Strings.get(657));
                return;
            }

            result = this.sendRequest(parts[1], Integer.parseInt(parts[0]), taskHandler);
            if (!taskHandler.isReady() && result == null) {
                return;
            }
            attempts++;
        }

        Byte status;
        if ((status = (Byte) result[0]) == null) {
            this.showMessage(Strings.get(657));
            return;
        }
        switch (status.intValue()) {
        case 0:
        case 1:
            this.app.showUrl("ext:lp:lp_appstore");
            this.updateSelection(true);
            this.drawList(this.widget);
            this.app.getWindow().requestFullRepaint();
            return;
        case 2:
            this.showMessage(Strings.get(657));
            return;
        case 3:
            this.app.startUrl(String.valueOf(result[1]), 1);
            return;
        case 4:
            this.showMessage(Strings.get(659));
            return;
        case 5:
            this.showMessage(Strings.get(656));
            break;
        default:
            break;
        }
    }

    /**
     * Uses the current width as scaleBase, so computeLayout rescales spacing by 256 / width before
     * the grid is redrawn.
     */
    public final void refresh() {
        if (this.widget == null) {
            return;
        }
        short width = this.currentWidget().width;
        this.widget.scaleBase = width;
        this.computeLayout();
        this.drawList(this.widget);
    }

    private void showMessage(String message) {
        String[] messages = new String[]{message};
        this.app.getWindow().showErrorMessage(messages);
    }

    /**
     * POSTs the framed request to the parsed host and path and hands the reply to readResponse in
     * add mode. It returns null if the task handler stops being ready, on a non-200 response, or
     * on an IOException. fetchList treats each null as a failed attempt.
     */
    private Object[] sendRequest(String url, int user_id, TaskHandler taskHandler) {
        Object[] result = null;
        HttpConnection connection = null;
        OutputStream requestOut = null;
        InputBuffer responseIn = null;
        DataInputStream responseData = null;

        try {
            String[] urlParts = UrlParser.parseUrl(url);
            byte[] request = buildRequest(user_id);
            (connection = TaskHandler.openConnection("http://", urlParts[0], urlParts[1])).setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
            requestOut = connection.openOutputStream();
            if (!taskHandler.isReady()) {
                return null;
            }

            requestOut.write(request);
            if (connection.getResponseCode() != 200) {
                return result;
            }
            responseIn = TaskHandler.openResponse(connection, new int[1]);
            responseData = new DataInputStream(responseIn);
            if (taskHandler.isReady()) {
                result = this.readResponse(responseData, (byte) 1);
                return result;
            }
            return null;
        } catch (IOException e) {
            return result;
        } finally {
            IoUtils.close(requestOut);
            IoUtils.close(responseIn);
            IoUtils.close((InputStream) responseData);
            IoUtils.close(connection);
        }
    }

    private void postCommand(byte commandId) {
        this.app.getWindow().showCodedNotice((byte) -128, commandId, (Object) null);
    }

    /**
     * Labels for coded notices: 106 asks to confirm removal and includes the focused app's name,
     * or "null" when no cell is focused.
     */
    public final String[] getOptionLabels(int commandId) {
        String[] labels = null;
        switch (commandId) {
        case 103:
            labels = new String[]{Strings.get(656)};
            break;
        case 106: {
            int index = getFocusedIndex(this.widget);
            String name = null;
            if (index >= 0) {
                name = this.getName(index);
            }

            labels = new String[]{new StringBuffer().append(Strings.get(660)).append(name).append(Strings.get(661)).toString()};
            break;
        }
        case 107:
            labels = new String[]{Strings.get(657)};
            break;
        case 108:
            labels = new String[]{Strings.get(658)};
            break;
        default:
            break;
        }

        return labels;
    }

    /**
     * Disables everything but 103 when no cell is focused. Open (102) and move (104) are disabled
     * on the add cell, and remove (105) is enabled only for selectable entries.
     */
    public final void filterCommand(MenuItem commandNode, Widget widget) {
        commandNode.enabled = true;
        if (widget.handler instanceof AppStore) {
            if (getFocusedIndex(instance.widget) == -1 && commandNode.code != 103) {
                commandNode.enabled = false;
                return;
            }

            int index = getFocusedIndex(this.widget);
            switch (commandNode.code) {
            case 102:
                commandNode.enabled = this.getState(index) != 2;
                break;
            case 103:
                return;
            case 104:
                commandNode.enabled = this.getState(index) != 2;
                return;
            case 105:
                commandNode.enabled = this.isSelectable(index);
                break;
            default:
                return;
            }
        }
    }

    /**
     * The main command is passed straight to the window. The screen's own left command with no
     * right command, or with the default one, gets the app's default right command.
     */
    public final void setCommands(Command2 leftCommand, Command2 rightCommand) {
        if (leftCommand == this.app.mainCommand) {
            this.app.getWindow().setCommands(leftCommand, rightCommand);
            return;
        }
        if (leftCommand == this.leftCommand && (rightCommand == null || rightCommand == this.app.defaultCommand)) {
            rightCommand = this.app.defaultCommand;
        }

        super.setCommands(leftCommand, rightCommand);
    }

    /**
     * Turns a missing class into an Error, since loadEntries cannot go on without the resource
     * holder class.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
