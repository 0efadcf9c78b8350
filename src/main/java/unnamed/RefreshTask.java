package unnamed;

import java.util.TimerTask;

// A timer tick that runs one job of its target, chosen by code.
public final class RefreshTask extends TimerTask {

    private int code;
    private Object target;

    public RefreshTask(final int code, final Object target) {
        this.code = code;
        this.target = target;
    }

    public final void run() {
        // Only code 3 does anything, and then the target must be a DownloadScreen or the cast
        // throws.
        switch (this.code) {
        case 3:
            ((DownloadScreen) this.target).onResume();
            return;
        default:
            return;
        }
    }
}
