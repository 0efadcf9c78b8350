package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/*
 * JSR-75 file, addressed by a path without "file://" ("/root1/a.txt"). open() gives null when
 * the device has no file API; a null path gives a handle for listRoots() only.
 */
public final class FileHandle {

    /**
     * Null after close() and for the null-path handle; methods that use it then throw
     * NullPointerException.
     */
    private FileConnection connection;

    private FileHandle(final FileConnection connection) {
        this.connection = connection;
    }

    /**
     * mode is as Connector takes it; the 3 used below is READ_WRITE. An IOException comes out as a
     * RuntimeException, so callers catch Exception.
     */
    public static FileHandle open(final String path, final int mode) {
        if (!DeviceProfile.hasFileApi()) {
            return null;
        }
        if (path == null) {
            return new FileHandle(null);
        }
        try {
            return new FileHandle((FileConnection) Connector.open("file://" + path, mode));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final String[] list() throws IOException {
        Enumeration e = this.connection.list();
        if (e == null) {
            return null;
        }
        Vector names = new Vector();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * Does not touch the connection, so it works on the null-path handle.
     */
    public final String[] listRoots() {
        Enumeration e = FileSystemRegistry.listRoots();
        if (e == null) {
            return null;
        }
        Vector names = new Vector();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public final boolean isClosed() {
        return this.connection == null;
    }

    public final void close() {
        // Cleared before closing so a repeated close() does nothing; a failing close is ignored.
        FileConnection c = this.connection;
        this.connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    public final long size() throws IOException {
        return this.connection.fileSize();
    }

    public final boolean exists() {
        return this.connection.exists();
    }

    public final boolean isDirectory() {
        return this.connection.isDirectory();
    }

    public final boolean canRead() {
        return this.connection.canRead();
    }

    public final boolean canWrite() {
        return this.connection.canWrite();
    }

    public final boolean isHidden() {
        return this.connection.isHidden();
    }

    public final long lastModified() {
        return this.connection.lastModified();
    }

    public final void create() {
        try {
            this.connection.create();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void delete() throws IOException {
        this.connection.delete();
    }

    // new name only, no path
    public final void rename(final String name) throws IOException {
        this.connection.rename(name);
        // JSR-75: the connection now names the new file (MicroEmulator keeps the old one: reopen)
        String url = this.connection.getURL();
        this.connection.close();
        // The reopened connection is read-write whatever mode the handle was opened with.
        this.connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
    }

    public final InputStream openInput() throws IOException {
        return this.connection.openInputStream();
    }

    public final OutputStream openOutput() throws IOException {
        return this.connection.openOutputStream();
    }

    // writes from offset on; what lay beyond it is dropped (resumed downloads)
    public final OutputStream openOutput(final long offset) throws IOException {
        // Only a longer file is cut; a shorter one is not extended here.
        if (this.connection.fileSize() > offset) {
            this.connection.truncate(offset);
        }
        return this.connection.openOutputStream(offset);
    }

    // ".ext", or "" when the name has none
    public static String getExtension(final String path) {
        if (path == null) {
            return "";
        }
        // A dot before the last slash belongs to a folder: "/a.b/c" gives "", "a.tar.gz" gives
        // ".gz", ".x" gives ".x".
        int dot = path.lastIndexOf('.');
        if (dot == -1 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot);
    }

    /**
     * Does nothing without the file API or when the file is missing; failures are swallowed.
     */
    public static void delete(final String path) {
        FileHandle f = null;
        try {
            if ((f = open(path, 3)) != null && f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }

    /*
     * A name not yet used in folder: name, else name(1).ext, name(2).ext ...; "unknow_file_<time>"
     * when the name is empty or no number is free. With strict set, a name holding characters a
     * file name cannot hold is refused (unknow_file_), else they become '_'. With create set the
     * file is created at once. Given a task, its fileHandle is left open on folder + the name.
     */
    public static String uniqueName(final String folder, final String name, final boolean create, final boolean strict, final Task task) {
        String base = name == null ? "" : name.trim();
        StringBuffer clean = new StringBuffer(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // Control characters below space count as forbidden too.
            if ("\\/:*?\"<>|".indexOf(c) != -1 || c < ' ') {
                if (strict) {
                    // An emptied base sends the name to the unknow_file_ fallback.
                    base = "";
                    break;
                }
                c = '_';
            }
            clean.append(c);
        }
        if (base.length() != 0) {
            base = clean.toString();
        }
        String ext = getExtension(base);
        String stem = base.substring(0, base.length() - ext.length());
        String result = null;
        FileHandle f = null;
        // folder is joined directly, so it must end with '/'. Without the file API open gives
        // null, exists() throws, and every number is skipped.
        for (int n = 0; base.length() != 0 && n < 100 && result == null; n++) {
            String candidate = n == 0 ? base : stem + "(" + n + ")" + ext;
            try {
                f = open(folder + candidate, 3);
                if (!f.exists()) {
                    result = candidate;
                    break;
                }
            } catch (Exception e) {
            }
            if (f != null) {
                f.close();
                f = null;
            }
        }
        if (result == null) {
            // This fallback name is not checked against existing files.
            result = "unknow_file_" + System.currentTimeMillis();
            try {
                f = open(folder + result, 3);
            } catch (Exception e) {
                f = null;
            }
        }
        if (create && f != null && !f.exists()) {
            f.create();
        }
        // The task then owns f and must close it; f may be null. Without a task the handle is
        // closed here.
        if (task != null) {
            task.fileHandle = f;
        } else if (f != null) {
            f.close();
        }
        return result;
    }
}
