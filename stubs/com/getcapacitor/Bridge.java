/*
 * Stand-in for Capacitor's Bridge: it holds the app's WebView and, as Capacitor does with the
 * app's installed plugins, starts the push-notifications plugin with it. It loads no page.
 */
package com.getcapacitor;

import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

public class Bridge {

    private final WebView webView;
    final PushNotificationsPlugin pushNotifications;

    Bridge(WebView webView) {
        this.webView = webView;
        this.pushNotifications = new PushNotificationsPlugin(this);
    }

    public WebView getWebView() {
        return webView;
    }
}
