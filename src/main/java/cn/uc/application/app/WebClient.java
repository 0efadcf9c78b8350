package cn.uc.application.app;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.DeviceProfile;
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
        NaviCache.serverUrls = new String[] { this.getAppProperty("UC-Store-Url"), null, null,
                this.getAppProperty("UC-Safety-Url") };
        NaviCache.safeServerUrls = new String[] { null, null, this.getAppProperty("UC-Page-Check-Url") };
        NaviCache.uclxServerUrl = this.getAppProperty("UC-Netdisk-Url");
        String flag = this.getAppProperty("UC-Download-Safe");
        NaviCache.downloadSafeFlag = "1".equals(flag) ? 1 : 0;
        w.appId = this.getAppProperty("UC-Store-Id");
        TaskHandler.config = this.getAppProperty("UC-Upload-Config");
        AppConfig.syncUrl = this.getAppProperty("UC-Bookmark-Sync-Url");
        AppConfig.clientName = this.text("MIDlet-Name");
        AppConfig.clientVersion = this.text("MIDlet-Version");
        AppConfig.clientId = this.text("UC-Client-Id");
        AppConfig.channelId = this.text("UC-Channel-Id");
        AppConfig.deviceKey = this.getAppProperty("UC-Device-Key");
        AppConfig.serverKey = this.getAppProperty("UC-Server-Key");
    }

    private String text(final String name) {
        String value = this.getAppProperty(name);
        return value == null ? "" : value;
    }

    protected void pauseApp() {
        Resources.save();
    }

    public void destroyApp(final boolean unconditional) {
        Resources.save();
    }
}
