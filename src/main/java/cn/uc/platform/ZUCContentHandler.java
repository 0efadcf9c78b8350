package cn.uc.platform;

import cn.uc.application.app.WebClient;

// Opens a file outside the browser: both entries hand the URL to the platform.
public final class ZUCContentHandler {

    public static void a(final String url) {
        open(url);
    }

    public static void b(final String url) {
        open(url);
    }

    private static void open(final String url) {
        try {
            if (WebClient.instance != null) {
                WebClient.instance.platformRequest(url.startsWith("/") ? "file://" + url : url);
            }
        } catch (Exception e) {
        }
    }
}
