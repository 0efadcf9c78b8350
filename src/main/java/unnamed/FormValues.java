package unnamed;

/**
 * Lookup in the {names, values} pair that Interpreter.getValues gives for a submitted form.
 */
public final class FormValues {

    /**
     * The value of the first field called name, or null when the form has no such field.
     */
    public static String get(final String[] names, final String[] values, final String name) {
        if (names == null || values == null) {
            return null;
        }
        // Stops at the shorter array, so a name with no value counts as absent.
        for (int i = 0; i < names.length && i < values.length; i++) {
            // A null name argument matches no field.
            if (names[i] != null && names[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }
}
