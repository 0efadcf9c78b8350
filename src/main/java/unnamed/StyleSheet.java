/*
 * Parses CSS text into flat rules and applies the matching ones to an element. load strips
 * comments and splits the text into selector and body blocks. Each body is parsed once into an
 * Attributes, and every comma-separated selector becomes its own rule sharing that Attributes,
 * inserted by its order. apply tests each rule's tag, id, class and attribute parts against the
 * element and copies the declarations of matching rules into the output in list order.
 */
package unnamed;

import java.util.Vector;

/**
 * Selector CSS. Rules are kept in load order (the order argument first, then text order).
 * A selector is matched by its last compound part: tag, .class, #id, [attr] / [attr="v"], or *.
 */
public final class StyleSheet {
    // each rule: Object[] { String tag, String id, String cls, String attr, String attrValue, Attributes decl, int[] {order} }
    private final Vector rules = new Vector();

    public StyleSheet() {
    }

    /**
     * A block with no closing brace runs to the end of the text; text after the last block with no
     * '{' is ignored.
     */
    public final void load(final String baseUrl, final String css, final int order) {
        if (css == null) {
            return;
        }
        final String text = stripComments(css);
        int pos = 0;
        final int length = text.length();
        while (pos < length) {
            final int open = text.indexOf('{', pos);
            if (open == -1) {
                return;
            }
            int close = text.indexOf('}', open);
            if (close == -1) {
                close = length;
            }
            final String selectors = text.substring(pos, open).trim();
            final String body = text.substring(open + 1, close);
            pos = close + 1;
            // For "@media print { a {x} } b {y}" the block found is "@media print" with body " a
            // {x", so end is the brace closing the media block and scanning resumes at " b {y}".
            // Other at-rules skip only their own block.
            if (selectors.startsWith("@")) {
                // @media and other at-rules: skip their block
                final int end = text.indexOf('}', pos);
                if (selectors.startsWith("@media") && end != -1) {
                    pos = end + 1;
                }
                continue;
            }
            final Attributes decl = new Attributes();
            decl.parse(baseUrl, body);
            // A block whose declarations parse to nothing adds no rule.
            if (decl.isEmpty()) {
                continue;
            }
            final String[] list = IoUtils.split(selectors, ",");
            for (int i = 0; i < list.length; i++) {
                final Object[] rule = parseSelector(list[i].trim());
                if (rule != null) {
                    rule[5] = decl;
                    rule[6] = new int[] { order };
                    this.insert(rule, order);
                }
            }
        }
    }

    /**
     * Steps back past rules with a larger order, so rules of equal order stay in text order.
     * Orders [0, 0, 2] plus a new 1: i stops at 2 and the list becomes [0, 0, 1, 2].
     */
    private void insert(final Object[] rule, final int order) {
        int i = this.rules.size();
        while (i > 0 && ((int[]) ((Object[]) this.rules.elementAt(i - 1))[6])[0] > order) {
            i--;
        }
        this.rules.insertElementAt(rule, i);
    }

    /** Applies the declarations of every rule matching the element to out, in rule order. */
    public final void apply(final Attributes out, final String tag, final HtmlParser parser) {
        final int n = this.rules.size();
        String id = null;
        String cls = null;
        // id and class are read from the parser at most once per call, and only after some rule
        // passes the tag test.
        boolean read = false;
        for (int i = 0; i < n; i++) {
            final Object[] rule = (Object[]) this.rules.elementAt(i);
            // Stored tags are lowercase, so tag must be lowercase to match; a null rule tag
            // matches any element.
            if (rule[0] != null && !rule[0].equals(tag)) {
                continue;
            }
            if (!read) {
                id = parser == null ? null : parser.getAttr("id");
                cls = parser == null ? null : parser.getAttr("class");
                read = true;
            }
            // Id and attribute value comparisons are case-sensitive; a class must equal one of the
            // element's class words.
            if (rule[1] != null && !rule[1].equals(id)) {
                continue;
            }
            if (rule[2] != null && !hasClass(cls, (String) rule[2])) {
                continue;
            }
            if (rule[3] != null) {
                final String v = parser == null ? null : parser.getAttr((String) rule[3]);
                if (v == null || rule[4] != null && !rule[4].equals(v)) {
                    continue;
                }
            }
            // Copied in list order, so declarations of a higher order are copied after those of a
            // lower one.
            out.copyFrom((Attributes) rule[5]);
        }
    }

    private static boolean hasClass(final String classes, final String name) {
        if (classes == null) {
            return false;
        }
        // Splits on single spaces; a null class attribute matches no class rule.
        final String[] parts = IoUtils.split(classes.trim(), " ");
        for (int i = 0; i < parts.length; i++) {
            if (name.equals(parts[i])) {
                return true;
            }
        }
        return false;
    }

    private static Object[] parseSelector(String s) {
        if (s.length() == 0) {
            return null;
        }
        // the last compound of a descendant or child selector
        int cut = Math.max(s.lastIndexOf(' '), s.lastIndexOf('>'));
        // "ul > li.item" keeps "li.item"; ancestors and combinators are dropped and never checked.
        if (cut != -1) {
            s = s.substring(cut + 1).trim();
        }
        final int colon = s.indexOf(':');
        // "a:link" becomes "a", while "a:hover" gives null and adds no rule.
        if (colon != -1) {
            // pseudo-classes are not tracked: only plain :link rules apply
            if (!s.endsWith(":link")) {
                return null;
            }
            s = s.substring(0, colon);
        }
        final Object[] rule = new Object[7];
        final int bracket = s.indexOf('[');
        if (bracket != -1) {
            final int end = s.indexOf(']', bracket);
            String attr = s.substring(bracket + 1, end == -1 ? s.length() : end);
            final int eq = attr.indexOf('=');
            if (eq != -1) {
                String v = attr.substring(eq + 1).trim();
                // Drops the first and last character when the value starts with a quote:
                // input[type="text"] gives attribute type with value text.
                if (v.length() >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'')) {
                    v = v.substring(1, v.length() - 1);
                }
                rule[4] = v;
                attr = attr.substring(0, eq);
            }
            // Attribute names are lowercased; a bare [attr] leaves rule[4] null, so the attribute
            // only has to be present.
            rule[3] = attr.trim().toLowerCase();
            s = s.substring(0, bracket);
        }
        final int hash = s.indexOf('#');
        if (hash != -1) {
            rule[1] = s.substring(hash + 1);
            s = s.substring(0, hash);
        }
        final int dot = s.indexOf('.');
        if (dot != -1) {
            rule[2] = s.substring(dot + 1);
            s = s.substring(0, dot);
        }
        // "*" or an empty tag leaves rule[0] null so any tag matches; "P.note" gives tag p and
        // class note.
        s = s.trim().toLowerCase();
        if (s.length() > 0 && !"*".equals(s)) {
            rule[0] = s;
        }
        return rule;
    }

    private static String stripComments(final String css) {
        if (css.indexOf("/*") == -1) {
            return css;
        }
        final StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true) {
            final int start = css.indexOf("/*", pos);
            if (start == -1) {
                sb.append(css.substring(pos));
                return sb.toString();
            }
            sb.append(css.substring(pos, start));
            final int end = css.indexOf("*/", start + 2);
            // An unclosed comment drops the rest of the text.
            if (end == -1) {
                return sb.toString();
            }
            pos = end + 2;
        }
    }
}
