/*
 * Runs one job of its target on its own thread, chosen by the code given at construction: the code
 * fixes both the job and the type the target is cast to (DownloadScreen, FileBrowser or an
 * argument array).
 */
package unnamed;

// A thread that runs one job of its target, chosen by code.
public final class Worker extends Thread {

    private int code;
    private Object target;

    public Worker(final int code, final Object target) {
        this.code = code;
        this.target = target;
    }

    public final void run() {
        // An exception from the job, including a ClassCastException when the target does not match
        // the code, is swallowed and the thread just ends.
        try {
            switch (this.code) {
            case 3:
                ((DownloadScreen) this.target).refresh();
                return;
            case 4:
                ((DownloadScreen) this.target).applyRename();
                return;
            case 5:
                ((FileBrowser) this.target).paste();
                return;
            case 6:
                ((FileBrowser) this.target).applyRename();
                return;
            case 7:
                ((FileBrowser) this.target).deleteSelected();
                return;
            case 20:
                // The target here is an array {FileBrowser, Widget, String} whose last two entries
                // are the arguments of listDirectory.
                Object[] args = (Object[]) this.target;
                ((FileBrowser) args[0]).listDirectory((Widget) args[1], (String) args[2]);
                return;
            case 23:
                ((DownloadScreen) this.target).runQueue();
                return;
            // Any other code starts a thread that does nothing.
            default:
                return;
            }
        } catch (Exception e) {
        }
    }
}
