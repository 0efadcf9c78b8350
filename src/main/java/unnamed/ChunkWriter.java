package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The page's table of styles: each distinct Spacer once, its index is the style id of the records. */
public final class ChunkWriter {
    private Vector styles = new Vector();

    public ChunkWriter() {
    }

    /** Adds a style (px values scaled by scaleBase/256) and returns its id; equal styles share one id. */
    public final int add(final Spacer spacer, final int scaleBase) {
        final Spacer scaled = new Spacer();
        for (int i = 0; i < spacer.size; i++) {
            int value = spacer.values[i];
            if (spacer.units[i] == Spacer.PX && scaleBase != 256) {
                value = value * scaleBase / 256;
            }
            scaled.set(spacer.ids[i], value, spacer.units[i]);
        }
        final int n = this.styles.size();
        for (int i = 0; i < n; i++) {
            if (scaled.sameAs((Spacer) this.styles.elementAt(i))) {
                return i;
            }
        }
        this.styles.addElement(scaled);
        return n;
    }

    /** The style of an id, null if there is none. */
    public final Spacer get(final int id) {
        if (id < 0 || id >= this.styles.size()) {
            return null;
        }
        return (Spacer) this.styles.elementAt(id);
    }

    public final void clear() {
        this.styles.removeAllElements();
    }

    public final void write(final DataOutputStream out) throws IOException {
        final int n = this.styles.size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            final Spacer s = (Spacer) this.styles.elementAt(i);
            out.writeShort(s.size);
            for (int j = 0; j < s.size; j++) {
                out.writeByte(s.ids[j]);
                out.writeInt(s.values[j]);
                out.writeByte(s.units[j]);
            }
        }
    }

    public final void read(final DataInputStream in) throws IOException {
        this.styles.removeAllElements();
        final int n = in.readInt();
        for (int i = 0; i < n; i++) {
            final Spacer s = new Spacer();
            final int m = in.readShort();
            for (int j = 0; j < m; j++) {
                final int id = in.readByte() & 0xFF;
                final int value = in.readInt();
                s.set(id, value, in.readByte());
            }
            this.styles.addElement(s);
        }
    }
}
