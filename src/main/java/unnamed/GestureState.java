package unnamed;

/**
 * The pointer gesture in progress on the canvas, shared by the page and the menus. The canvas sets
 * only dragging (while the pointer is held and moving); no gesture texts or state are ever set here,
 * so a gesture carries no text and its state stays 0.
 */
public final class GestureState {

    private static GestureState instance;

    /** True while the pointer is held down and moving. */
    boolean dragging;
    /** Texts the gesture carries: the main one and a second one (null when none). */
    String primary;
    String secondary;
    /** Bit set of the gesture (0 when no gesture is going on). */
    int state;

    /**
     * Made on first use; every caller then shares and changes the same fields.
     */
    public static GestureState current() {
        if (instance == null) {
            instance = new GestureState();
        }
        return instance;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public String primaryText() {
        return this.primary;
    }

    public String secondaryText() {
        return this.secondary;
    }

    /**
     * True when the gesture carries a text to act on.
     */
    public boolean hasMessages() {
        // An empty primary text counts as none; secondary is not looked at.
        return this.primary != null && this.primary.length() > 0;
    }

    public int getState() {
        return this.state;
    }
}
