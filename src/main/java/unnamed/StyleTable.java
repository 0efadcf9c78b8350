package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The page's table of styles: each distinct property set once, its index is the style id of the records. */
public final class StyleTable {
    /**
     * A style's id is its index here, so ids stay valid only until clear() or read() refills the
     * table.
     */
    private Vector styles = new Vector();

    public StyleTable() {
    }

    /** Adds a style (px values scaled by scaleBase/256) and returns its id; equal styles share one id. */
    public final int add(final Attributes attributes, final int scaleBase) {
        final Attributes scaled = new Attributes();
        for (int i = 0; i < attributes.size; i++) {
            int value = attributes.values[i];
            if (attributes.units[i] == Attributes.PX && scaleBase != 256) {
                // Only px values scale, with truncating integer division: 10 px at scaleBase 384
                // gives 10 * 384 / 256 = 15. At 256 the value is kept unchanged.
                value = value * scaleBase / 256;
            }
            scaled.set(attributes.ids[i], value, attributes.units[i]);
        }
        final int n = this.styles.size();
        // The scaled set is what is compared, so two inputs that differ only before scaling share
        // one id. The search is linear in the number of styles.
        for (int i = 0; i < n; i++) {
            if (scaled.sameAs((Attributes) this.styles.elementAt(i))) {
                return i;
            }
        }
        this.styles.addElement(scaled);
        return n;
    }

    /** The style of an id, null if there is none. */
    public final Attributes get(final int id) {
        if (id < 0 || id >= this.styles.size()) {
            return null;
        }
        return (Attributes) this.styles.elementAt(id);
    }

    public final void clear() {
        this.styles.removeAllElements();
    }

    public final void write(final DataOutputStream out) throws IOException {
        final int n = this.styles.size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            final Attributes s = (Attributes) this.styles.elementAt(i);
            // The count goes out as a short and comes back through readShort, so it must stay at
            // or below 32767.
            out.writeShort(s.size);
            for (int j = 0; j < s.size; j++) {
                out.writeByte(s.ids[j]);
                out.writeInt(s.values[j]);
                out.writeByte(s.units[j]);
            }
        }
    }

    public final void read(final DataInputStream in) throws IOException {
        // The table is replaced, not merged: ids become positions in the stream.
        this.styles.removeAllElements();
        final int n = in.readInt();
        for (int i = 0; i < n; i++) {
            final Attributes s = new Attributes();
            final int m = in.readShort();
            for (int j = 0; j < m; j++) {
                // Ids come back unsigned (0-255). Units are read signed, as writeByte wrote their
                // low 8 bits.
                final int id = in.readByte() & 0xFF;
                final int value = in.readInt();
                s.set(id, value, in.readByte());
            }
            this.styles.addElement(s);
        }
    }
}
