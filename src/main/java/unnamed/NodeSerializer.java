package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/*
 * Binary tree protocol. A node's value is written by its type:
 *   1 int: 4 bytes; 11 boolean: 1 byte; 12 string: writeUTF; 13 bytes: int length + bytes;
 *   14 struct: short n, then n fields, each {byte field id, byte type, value}.
 * A repeated field is written once per repeat (the node and its next chain); fields whose value
 * is null are left out. read() fills a template in place: every field of the template that is
 * not received gets state -1 (value null), received fields state 0; later repeats become copies
 * of the template field chained by next; fields the template does not know are skipped.
 */
public final class NodeSerializer {

    public TaskHandler taskHandler;

    private DataInputStream in;

    public NodeSerializer(final AppConfig app, final PageWindow window, final Widget page, final DataInputStream in, final InputBuffer buffer) {
        this.in = in;
    }

    /*
     * Pushed settings (and /app.dat): records up to the end of the stream, or up to an empty
     * name, each {UTF name, byte type, value}; each becomes name -> node (label = name, value).
     * Reading stops when the handler is stopped.
     */
    public final void loadInto(final Hashtable table) throws IOException {
        // The handler is checked before each record, so once it is not ready the rest of the
        // stream stays unread. A null handler reads to the end.
        while (this.taskHandler == null || this.taskHandler.isReady()) {
            String name;
            // An EOF before a record's name is the normal end of the data. An EOF inside a value
            // is not caught and reaches the caller.
            try {
                name = this.in.readUTF();
            } catch (EOFException e) {
                return;
            }
            if (name.length() == 0) {
                return;
            }
            MenuItem node = new MenuItem();
            node.label = name;
            // The type byte must come before readValue, which decodes by it. An unknown type
            // throws IOException.
            node.type = this.in.readByte();
            // The node has no value yet, so a struct record keeps every field it receives.
            readValue(this.in, node);
            // A later record with the same name replaces the earlier one.
            table.put(name, node);
        }
    }

    /**
     * node.value must be of the Java type its type code casts to. An unknown type throws
     * IOException, which can happen after the count and earlier fields of an enclosing struct are
     * already written.
     */
    public static void write(final DataOutputStream out, final MenuItem node) throws IOException {
        switch (node.type) {
        case 1:
            out.writeInt(((Integer) node.value).intValue());
            return;
        case 11:
            out.writeBoolean(((Boolean) node.value).booleanValue());
            return;
        case 12:
            out.writeUTF((String) node.value);
            return;
        case 13:
            byte[] bytes = (byte[]) node.value;
            out.writeInt(bytes.length);
            out.write(bytes);
            return;
        case 14:
            Object[] fields = (Object[]) node.value;
            // The count is written before the fields, so it is taken first with the same null
            // filter as the loop below. If the two disagree, a reader loses its place in the
            // stream.
            int count = 0;
            for (int i = 0; i < fields.length; i++) {
                for (MenuItem f = (MenuItem) fields[i]; f != null; f = f.next) {
                    if (f.value != null) {
                        count++;
                    }
                }
            }
            // writeShort keeps only the low 16 bits, and the reader reads them unsigned, so
            // 0..65535 fields.
            out.writeShort(count);
            for (int i = 0; i < fields.length; i++) {
                for (MenuItem f = (MenuItem) fields[i]; f != null; f = f.next) {
                    if (f.value != null) {
                        // Ids are written as one byte, and the reader takes them as 0..255.
                        out.writeByte(f.id);
                        out.writeByte(f.type);
                        write(out, f);
                    }
                }
            }
            return;
        default:
            throw new IOException();
        }
    }

    public static void read(final DataInputStream in, final MenuItem template) throws IOException {
        readValue(in, template);
        // state 0 marks the whole template as received.
        template.state = 0;
    }

    // i-th field of a struct by position (present or not), null if there is none
    public static MenuItem getChild(final MenuItem node, final int i) {
        // i must not be negative; only the upper bound is checked.
        if (node == null || !(node.value instanceof Object[])) {
            return null;
        }
        Object[] fields = (Object[]) node.value;
        return i < fields.length ? (MenuItem) fields[i] : null;
    }

    private static void readValue(final DataInputStream in, final MenuItem node) throws IOException {
        switch (node.type) {
        case 1:
            node.value = new Integer(in.readInt());
            return;
        case 11:
            node.value = in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            return;
        case 12:
            node.value = in.readUTF();
            return;
        case 13:
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            node.value = bytes;
            return;
        case 14:
            readStruct(in, node);
            return;
        default:
            throw new IOException();
        }
    }

    private static void readStruct(final DataInputStream in, final MenuItem node) throws IOException {
        // without a template every field is kept, in the order received
        boolean open = node.value == null;
        Object[] fields = open ? new Object[0] : (Object[]) node.value;
        // Struct fields keep their field arrays so nested templates keep their shape. Every next
        // is cut, so repeats from an earlier read are dropped.
        for (int i = 0; i < fields.length; i++) {
            MenuItem f = (MenuItem) fields[i];
            f.next = null;
            f.state = -1;
            if (f.type != 14) {
                f.value = null;
            }
        }
        // 0..65535 fields. A count of 0 leaves every template field at state -1.
        int count = in.readUnsignedShort();
        for (int n = 0; n < count; n++) {
            short id = (short) in.readUnsignedByte();
            byte type = in.readByte();
            MenuItem f = null;
            // The first field with a matching id wins, so a second template field with the same id
            // never receives a value.
            for (int i = 0; i < fields.length; i++) {
                if (((MenuItem) fields[i]).id == id) {
                    f = (MenuItem) fields[i];
                    break;
                }
            }
            if (f == null && open) {
                f = new MenuItem();
                f.id = id;
                f.type = type;
                f.state = -1;
                Object[] grown = new Object[fields.length + 1];
                System.arraycopy(fields, 0, grown, 0, fields.length);
                grown[fields.length] = f;
                fields = grown;
            }
            // An unknown id or a type that differs from the template is still read into a
            // throwaway node, which keeps the stream aligned. A skipped struct has no template, so
            // it is read in full.
            if (f == null || f.type != type) {
                MenuItem skip = new MenuItem();
                skip.type = type;
                readValue(in, skip);
                continue;
            }
            // state 0 means this field was already received in this read.
            if (f.state == 0) {
                // a repeat: a fresh copy of the field's shape at the end of its chain
                MenuItem last = f;
                while (last.next != null) {
                    last = last.next;
                }
                MenuItem copy = copyShape(f);
                last.next = copy;
                f = copy;
                // The copy holds the field array of the first occurrence. Clearing it lets the
                // repeat keep all of its own fields.
                if (open) {
                    f.value = null;
                }
            }
            readValue(in, f);
            f.state = 0;
        }
        // Written back because an open struct may have grown into a new array.
        node.value = fields;
    }

    /**
     * next and received values are not copied. A non-struct copy has a null value, and a struct
     * copy gets fresh field copies at state -1.
     */
    private static MenuItem copyShape(final MenuItem node) {
        MenuItem copy = new MenuItem();
        copy.id = node.id;
        copy.kind = node.kind;
        copy.type = node.type;
        copy.state = -1;
        if (node.type == 14 && node.value != null) {
            Object[] fields = (Object[]) node.value;
            Object[] copies = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                copies[i] = copyShape((MenuItem) fields[i]);
            }
            copy.value = copies;
        }
        return copy;
    }
}
