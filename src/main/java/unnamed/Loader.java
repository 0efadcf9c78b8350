package unnamed;

import java.util.Hashtable;

/** Settings of one page load: flags (1 = keep the sink's queue), the image setting, page-set values. */
public class Loader {
    public int flags = 0;
    public int imageMode = 1;
    public final Hashtable settings = new Hashtable();

    public Loader() {
    }

    /** A setting sent by the page (<ucf type value>). */
    public void setValue(final String key, final String value) {
        if (key != null) {
            this.settings.put(key, value == null ? "" : value);
        }
    }
}
