package unnamed;

/**
 * A soft-key command: the window paints the label; screens compare commands by identity.
 */
public final class Command2 {

    public String label;
    public short id;

    public Command2(final String label, final short id) {
        this.label = label;
        this.id = id;
    }
}
