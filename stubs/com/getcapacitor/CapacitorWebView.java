/*
 * Stand-in for Capacitor's CapacitorWebView (the Capacitor Android runtime is not served here): a
 * plain WebView that a layout inflates, for the app's StickerWebView to extend.
 */
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CapacitorWebView extends WebView {

    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
