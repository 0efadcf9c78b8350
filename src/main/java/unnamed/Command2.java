package unnamed;

/**
 * A soft-key command: the window paints the label; screens compare commands by identity.
 */
public final class Command2 {

    public String label;

    /**
     * Two commands with the same label are still different commands.
     */
    public Command2(final String label, final short id) {
        this.label = label;
    }
}
