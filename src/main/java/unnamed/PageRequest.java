package unnamed;

/** A request for a page; downloads started by one are marked as such (DownloadScreen.addTask). */
public class PageRequest {
    /**
     * Null until a caller sets it.
     */
    public String url = null;

    public PageRequest() {
    }
}
