package unnamed;

// One download: local (kind 0, run by a TaskHandler) or netdisk (kind 1, a UCLX request).
public final class Task {

    public String url;
    public String referer;
    public String cookie;
    public String name;
    public String fileName;
    public String folder;
    public String contentType;

    public int id;

    // 1 resumable, 2 ":lnk" option, 4 came from a page request, 8 POST body
    public byte flags;

    // local: -1 waiting, 0 running, 1 paused, 2 done, 3 failed; netdisk 4-13
    public byte state = -1;

    // 0 local, 1 netdisk
    public byte kind;

    public int doneBytes;
    public int totalBytes;

    // bytes per ms
    public int speed;
    public int etaSeconds;

    public long sessionBytes;
    public long startTime;

    public byte[] body;

    public FileHandle fileHandle;

    // local: the TaskHandler while it runs; netdisk: {int[1] seconds left,
    // byte[4] {request type, retries, delete flag, result}, String display name, String key}
    public Object owner;

    // netdisk sub-type (0/1)
    private int subType;

    public Task(final byte kind) {
        this.kind = kind;
    }

    public Task() {
        this.kind = 1;
        // This is the netdisk layout. The getters below cast owner with no check, so on a local
        // task, where owner is a TaskHandler or null, they throw.
        this.owner = new Object[]{new int[1], new byte[4], null, null};
    }

    public final int getType() {
        return ((byte[]) ((Object[]) this.owner)[1])[0];
    }

    public final String getKey() {
        return (String) ((Object[]) this.owner)[3];
    }

    public final int getRetryCount() {
        return ((byte[]) ((Object[]) this.owner)[1])[1];
    }

    /**
     * Stored in a byte, so counts above 127 wrap.
     */
    public final void setRetryCount(final int count) {
        ((byte[]) ((Object[]) this.owner)[1])[1] = (byte) count;
    }

    public final int getSubType() {
        return this.subType;
    }

    /**
     * Changes only subType, never kind.
     */
    public final void setKind(final int subType) {
        this.subType = subType;
    }

    // MenuView's test for netdisk actions 5 and 6: the same sub-type
    public final int getChunkCount() {
        return this.subType;
    }
}
