package unnamed;

/**
 * The string table is not part of the project. Every text is a placeholder made from its id.
 */
public final class Strings {

    public static String get(final int id) {
        // For example, get(42) gives "#42".
        return new StringBuffer().append('#').append(id).toString();
    }
}
