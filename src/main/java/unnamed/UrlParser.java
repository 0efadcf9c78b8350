package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A parsed page URL (scheme, host[:port], path) and the static URL helpers: resolving links,
 * the stored "/path" form, %-coding and the address tests of the menus.
 */
public final class UrlParser {

    public String scheme;
    public String host;
    /** path, query and fragment; "/" when the URL has none */
    private String path;

    public UrlParser(final String url) {
        int pos = url.indexOf("://");
        if (pos != -1) {
            this.scheme = url.substring(0, pos).toLowerCase();
            int start = pos + 3;
            int end = start;
            while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
                end++;
            }
            this.host = url.substring(start, end);
            this.path = end < url.length() ? url.substring(end) : "/";
            if (this.path.charAt(0) != '/') {
                this.path = "/" + this.path;
            }
        } else {
            // scheme:rest, as in ext: pages, or a bare path
            pos = schemeEnd(url);
            // "ext:foo" gives scheme "ext", host "" and path "foo". Unlike the "://" form, this
            // path need not start with '/'. A text without a scheme, such as "a/b", keeps scheme
            // "" and path "a/b".
            this.scheme = pos > 0 ? url.substring(0, pos).toLowerCase() : "";
            this.host = "";
            this.path = pos > 0 ? url.substring(pos + 1) : url;
        }
    }

    /**
     * Index of the ':' that ends a scheme ("http", "ext", "mailto"), or -1.
     */
    private static int schemeEnd(final String url) {
        // The first character must be a letter, and later ones may also be digits, '+', '-' or
        // '.'. "a/b:c" gives -1 because '/' comes before the ':'. A ':' at index 0 also gives -1.
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ':') {
                return i > 0 ? i : -1;
            }
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')))) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * {host[:port], path} of an http URL, for TaskHandler.openConnection.
     */
    public static String[] parseUrl(final String url) {
        String s = url;
        int pos = s.indexOf("://");
        if (pos != -1) {
            s = s.substring(pos + 3);
        }
        int end = indexOfAny(s, "/?#");
        if (end == -1) {
            return new String[] { s, "/" };
        }
        String path = s.substring(end);
        return new String[] { s.substring(0, end), path.charAt(0) == '/' ? path : "/" + path };
    }

    /**
     * The absolute URL of ref on the page. A null or empty ref, or one with its own scheme
     * (http:, ext:, ...), is given back as it is.
     */
    public static String resolve(final UrlParser page, final String ref) {
        if (ref == null) {
            return null;
        }
        String r = ref.trim();
        // A ref that has any scheme is given back trimmed and unchanged. So is every ref when
        // there is no page.
        if (r.length() == 0 || page == null || schemeEnd(r) > 0) {
            return r;
        }
        if (r.startsWith("//")) {
            return page.scheme + ":" + r;
        }
        // A page without a host, such as an ext: page, has the root "ext:".
        String root = page.host.length() > 0 ? page.scheme + "://" + page.host : page.scheme + ":";
        if (r.charAt(0) == '/') {
            return root + normalizePath(r);
        }
        String base = page.path;
        int cut = indexOfAny(base, "?#");
        String basePath = cut == -1 ? base : base.substring(0, cut);
        if (r.charAt(0) == '#') {
            // Keeps the query and replaces only the fragment: page "/a?q#old" with ref "#new"
            // gives "/a?q#new".
            int hash = base.indexOf('#');
            return root + (hash == -1 ? base : base.substring(0, hash)) + r;
        }
        if (r.charAt(0) == '?') {
            // Replaces both query and fragment.
            return root + basePath + r;
        }
        // The part of the path up to its last '/': page "/a/b.html" with ref "c.html" gives
        // "/a/c.html". A path with no '/' gives "", and normalizePath supplies the leading '/'.
        String dir = basePath.substring(0, basePath.lastIndexOf('/') + 1);
        return root + normalizePath(dir + r);
    }

    public static String resolve(final String base, final String ref) {
        // An empty base gives ref back untrimmed.
        if (base == null || base.length() == 0) {
            return ref;
        }
        return resolve(new UrlParser(base), ref);
    }

    /**
     * The stored form of url: a leading baseUrl (scheme://host) is dropped, leaving "/path".
     */
    public static String applyBase(final String baseUrl, final String url) {
        if (url == null || baseUrl == null || baseUrl.length() == 0 || !url.startsWith(baseUrl)) {
            return url;
        }
        String rest = url.substring(baseUrl.length());
        if (rest.length() == 0) {
            return "/";
        }
        return rest.charAt(0) == '/' ? rest : url;
    }

    /**
     * True for the host-relative "/path" form that applyBase gives.
     */
    public static boolean isAbsolute(final String s) {
        return s != null && s.startsWith("/");
    }

    public static String resolveLink(final UrlParser page, final String baseUrl, final String href) {
        return applyBase(baseUrl, resolve(page, href));
    }

    /**
     * Removes "." and ".." segments of a path (the query is left alone).
     */
    private static String normalizePath(final String p) {
        int cut = indexOfAny(p, "?#");
        String path = cut == -1 ? p : p.substring(0, cut);
        String rest = cut == -1 ? "" : p.substring(cut);
        // Fast path. "./" also matches "../", so any dot segment goes the long way.
        if (path.indexOf("./") == -1 && !path.endsWith("/.") && !path.endsWith("/..")) {
            return p;
        }
        String[] parts = IoUtils.split(path, "/");
        String[] out = new String[parts.length];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            if (parts[i].equals(".")) {
                // A trailing "." or ".." leaves an empty last part, so the result ends in '/'.
                if (last) {
                    out[n++] = "";
                }
            } else if (parts[i].equals("..")) {
                // n > 1 keeps out[0], so ".." never removes the first part.
                if (n > 1) {
                    n--;
                }
                if (last) {
                    out[n++] = "";
                }
            } else {
                out[n++] = parts[i];
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(out[i]);
        }
        // The result always starts with '/', even when every part was removed.
        if (sb.length() == 0 || sb.charAt(0) != '/') {
            sb.insert(0, '/');
        }
        return sb.append(rest).toString();
    }

    private static int indexOfAny(final String s, final String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * %-coding of the UTF-8 bytes; letters, digits and "-_.~" stay.
     */
    public static String encode(final String s) {
        if (s == null) {
            return null;
        }
        byte[] b = IoUtils.toBytes(s);
        // Sized for the worst case, where every byte becomes three characters.
        StringBuffer sb = new StringBuffer(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // A space gives "%20", and "é" (UTF-8 C3 A9) gives "%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /**
     * Undoes %-coding ('+' is a space) and reads the bytes in the charset.
     */
    public static String decode(final String s, final String charset) throws UnsupportedEncodingException {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' needs two characters after it: in "a%2" it is kept literally. Non-hex digits
            // after '%' make parseInt throw NumberFormatException.
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else if (c < 0x80) {
                // Characters above ASCII are turned into bytes again so that the charset reads
                // them back with the decoded bytes.
                out.write(c);
            } else {
                byte[] b = IoUtils.toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), charset);
    }

    /**
     * True for an address with nothing to show: null, blank, or a bare scheme such as "http://".
     */
    public static boolean isEmptyUrl(final String url) {
        if (url == null) {
            return true;
        }
        String s = url.trim();
        int pos = s.indexOf("://");
        return s.length() == 0 || (pos != -1 && pos + 3 == s.length());
    }

    /**
     * True for the program's own addresses (ext: pages), which the user must not edit.
     */
    public static boolean isSpecialUrl(final String url) {
        // The test ignores case: "EXT:" counts too.
        return url != null && url.toLowerCase().startsWith("ext:");
    }

    /**
     * True for a page that is not fetched from the network: anything but http(s).
     */
    public static boolean isLocal(final String url) {
        // null counts as local.
        if (url == null) {
            return true;
        }
        String s = url.toLowerCase();
        return !s.startsWith("http://") && !s.startsWith("https://");
    }

    /**
     * True for a text of digits only.
     */
    public static boolean isNumeric(final String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text has no control characters.
     */
    public static boolean isSafeText(final String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Tab and newline count as control characters too.
            if (s.charAt(i) < ' ') {
                return false;
            }
        }
        return true;
    }
}
