/*
 * Stand-in for Capacitor's push-notifications plugin (not served here). The bridge starts it; while
 * it lives, getPushNotificationsInstance returns it. It hands a push's data to the page as a
 * "pushNotificationReceived" event and a new token as a "registration" event, by a window event on
 * the bridge's WebView, on the main thread.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Collections;

public class PushNotificationsPlugin {

    private static volatile PushNotificationsPlugin instance;
    private final Bridge bridge;

    public PushNotificationsPlugin(Bridge bridge) {
        this.bridge = bridge;
        instance = this;
    }

    public void handleOnDestroy() {
        if (instance == this) instance = null;
    }

    public static PushNotificationsPlugin getPushNotificationsInstance() {
        return instance;
    }

    public static void sendRemoteMessage(RemoteMessage message) {
        notifyPage("pushNotificationReceived", new JSONObject(message.getData()));
    }

    public static void onNewToken(String token) {
        notifyPage("registration", new JSONObject(Collections.singletonMap("value", token)));
    }

    private static void notifyPage(String event, JSONObject detail) {
        PushNotificationsPlugin p = instance;
        if (p == null) return;
        WebView webView = p.bridge.getWebView();
        String js = "window.dispatchEvent(new CustomEvent('" + event + "', {detail: " + detail + "}));";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
