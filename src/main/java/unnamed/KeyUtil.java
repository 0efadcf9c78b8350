package unnamed;

/**
 * Key code tests.
 */
public final class KeyUtil {

    /**
     * True for the keys of the number pad: '0' to '9', '*' and '#'.
     */
    public static boolean isNumberKey(final int keyCode) {
        // Compares character code points, so '0' to '9' is 48 to 57; '*' and '#' are their code
        // points.
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
    }
}
