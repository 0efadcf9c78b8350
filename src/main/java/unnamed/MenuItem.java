package unnamed;

// One node class: a menu entry (MenuView), a node of the binary tree protocol (NodeSerializer,
// w, NaviCache) and a bookmark entry (FavorPage).
public final class MenuItem {

    // menu entry; bookmark title
    public String label;

    // menu id; protocol field number; bookmark id
    public short id;

    // action code of a menu entry
    public byte code;

    // menu tree: siblings form a ring through prev/next; protocol: the next repeat of a field
    public MenuItem parent;
    public MenuItem child;
    public MenuItem prev;
    public MenuItem next;

    // painted bounds, -1 = not laid out
    public short x;
    public short y;
    public short width;
    public short height;

    // menu: 16 back button, 32 whole-menu hit area, 1 paged parent; protocol: rule 1 optional,
    // 2 required, 3 repeated; bookmark: flags 1 folder, 2 ".." row, 4 entry, 8 locked, 16 direct
    public byte kind;

    public boolean enabled = true;

    // bookmark URL
    public String data;

    // protocol: 1 int, 11 boolean, 12 string, 13 bytes, 14 struct (Object[] of nodes)
    public byte type;
    /**
     * Its Java type follows type, as NaviCache builds them: Integer for 1, String for 12, byte[]
     * for 13, Object[] for 14.
     */
    public Object value;

    // protocol: 0 present, -1 absent
    public byte state;

    // bookmark folder, -1 = root
    public short parentId = -1;
}
