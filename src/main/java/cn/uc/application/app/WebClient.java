/*
 * Starts the browser: on the first startApp it copies the JAD and manifest attributes into static
 * fields of NaviCache, w, TaskHandler and AppConfig, builds the AppConfig canvas, seeds default
 * bookmarks when none are stored and opens the home page. A later startApp, after a pause, only
 * puts the existing canvas back in front. Other classes reach the MIDlet through the static
 * instance to make platform requests and to exit. pauseApp and destroyApp both save the download
 * tasks and settings.
 */
package cn.uc.application.app;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.DeviceProfile;
import unnamed.DownloadScreen;
import unnamed.FavorPage;
import unnamed.NaviCache;
import unnamed.Resources;
import unnamed.TaskHandler;
import unnamed.w;

// The MIDlet: starts the browser (AppConfig) on its home page. The server settings come from the
// JAD / manifest attributes, so a run points them at its own servers.
public class WebClient extends MIDlet {
    public static WebClient instance = null;
    public static AppConfig manager = null;

    public WebClient() {
        instance = this;
    }

    protected void startApp() {
        instance = this;
        // A non-null manager means the app was already started and then paused, so the canvas and
        // its windows are reused rather than rebuilt.
        if (manager != null) {
            Display.getDisplay(this).setCurrent(manager);
            manager.restore();
            return;
        }
        DeviceProfile.getInstance();
        this.readSettings();
        manager = new AppConfig(Display.getDisplay(this));
        if (Resources.loadBookmarks() == null) {
            // first start: FavorPage's own default bookmarks (nextId is the last id handed out)
            Vector seed = new Vector();
            FavorPage.saveItems(seed, FavorPage.addDefaults(seed, (short) 1) - 1);
        }
        FavorPage.reloadItems();
        Display.getDisplay(this).setCurrent(manager);
        manager.showUrl(AppConfig.HOME_URL);
    }

    private void readSettings() {
        NaviCache.serverUrls = new String[] { this.getAppProperty("Store-Url"), null, null,
                this.getAppProperty("Safety-Url") };
        NaviCache.safeServerUrls = new String[] { null, null, this.getAppProperty("Page-Check-Url") };
        NaviCache.uclxServerUrl = this.getAppProperty("Netdisk-Url");
        String flag = this.getAppProperty("Download-Safe");
        // Only the exact string "1" turns the check on; a missing attribute or any other value
        // gives 0.
        NaviCache.downloadSafeFlag = "1".equals(flag) ? 1 : 0;
        w.appId = this.getAppProperty("Store-Id");
        TaskHandler.config = this.getAppProperty("Upload-Config");
        AppConfig.syncUrl = this.getAppProperty("Bookmark-Sync-Url");
        AppConfig.clientName = this.text("MIDlet-Name");
        AppConfig.clientVersion = this.text("MIDlet-Version");
        AppConfig.clientId = this.text("Client-Id");
        AppConfig.channelId = this.text("Channel-Id");
        AppConfig.deviceKey = this.getAppProperty("Device-Key");
        AppConfig.serverKey = this.getAppProperty("Server-Key");
    }

    /**
     * A missing attribute becomes an empty string, so the identity fields set through text() are
     * never null, unlike those read with getAppProperty directly.
     */
    private String text(final String name) {
        String value = this.getAppProperty(name);
        return value == null ? "" : value;
    }

    protected void pauseApp() {
        this.save();
    }

    public void destroyApp(final boolean unconditional) {
        this.save();
    }

    // the settings, and the task list once the download manager has loaded it
    private void save() {
        // Skipped while the list is empty, so saveTasks runs only once tasks exist in memory.
        if (!DownloadScreen.tasks.isEmpty()) {
            DownloadScreen.saveTasks(DownloadScreen.tasks, true);
        }
        Resources.save();
    }
}
