/*
 * Stand-in for Capacitor's BridgeActivity: onCreate shows the app's layout
 * capacitor_bridge_layout_main and sets up the bridge on its @id/webview. Like a library, it finds
 * them by name, not through the app's R. The push plugin lives until the activity is destroyed.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("capacitor_bridge_layout_main", "layout", getPackageName()));
        bridge = new Bridge(findViewById(getResources().getIdentifier("webview", "id", getPackageName())));
    }

    @Override
    protected void onDestroy() {
        bridge.pushNotifications.handleOnDestroy();
        super.onDestroy();
    }
}
