package unnamed;

/** Builds the request and target arrays that AppConfig.submitRequest takes. */
public final class RequestBuilder {

    /**
     * A form request: {url, Integer method (0 GET, 1 POST), Integer enctype (0 urlencoded, 1 multipart, -1 none),
     * charset, referer, Integer flags, Integer form index, String[] keys, String[] values, headers, byte[] body,
     * extra (the upload screen or null)}.
     */
    public static Object[] buildForm(final String url, final int method, final int enctype, final String charset,
            final String referer, final int flags, final int formIndex, final String[] keys, final String[] values,
            final String headers, final byte[] body, final Object extra) {
        // Readers unbox by position, so this order is the contract with AppConfig.submitRequest;
        // the ints are boxed because the array holds Objects.
        return new Object[] { url, new Integer(method), new Integer(enctype), charset, referer, new Integer(flags),
                new Integer(formIndex), keys, values, headers, body, extra };
    }

    /** A new HTML page to load a request into. */
    public static Widget createPage(final int subMode) {
        return Widget.create(2, subMode);
    }

    /** Where a request's answer goes: {window, Integer mode, page}. */
    public static Object[] buildTarget(final PageWindow window, final int mode, final Widget page) {
        // The mode sits boxed at index 1, between the window and the page.
        return new Object[] { window, new Integer(mode), page };
    }
}
