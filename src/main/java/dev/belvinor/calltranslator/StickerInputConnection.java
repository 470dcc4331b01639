/*
 * Wraps the editor's input connection so that image content a keyboard sends through commitContent
 * goes to StickerWebView; every other input call passes through to the wrapped target.
 */
package dev.belvinor.calltranslator;

import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public class StickerInputConnection extends InputConnectionWrapper {

    private final StickerWebView webView;

    public StickerInputConnection(InputConnection target, StickerWebView webView) {
        // False makes the wrapper immutable, so the target given here cannot be replaced.
        super(target, false);
        this.webView = webView;
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        Uri contentUri = inputContentInfo.getContentUri();
        String mime = null;
        // If the description has no MIME type, mime stays null and handleImageUri falls back to
        // image/png.
        try { mime = inputContentInfo.getDescription().getMimeType(0); }
        catch (Exception ignored) {}

        CTLogger.log("StickerInputConn", "commitContent: uri=" + contentUri + " mime=" + mime);

        try {
            inputContentInfo.requestPermission();
        } catch (Exception e) {
            CTLogger.log("StickerInputConn", "requestPermission failed: " + e.getMessage());
        }

        webView.handleImageUri(contentUri, mime);
        // Reports the content as handled at once, although the image is read later on a background
        // thread.
        return true;
    }
}
