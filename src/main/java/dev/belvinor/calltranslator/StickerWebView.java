/*
 * Extends the Capacitor web view so that keyboards on API 25 and later can insert PNG, JPEG, GIF
 * or WebP images. onCreateInputConnection declares those types and wraps the connection in
 * StickerInputConnection, which calls handleImageUri. That method reads the URI on a new thread
 * and base64-encodes it. On the UI thread it passes the data URI to window._onNativeImage, or a
 * short error code to window._onNativeImageError.
 */
package dev.belvinor.calltranslator;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;

import com.getcapacitor.CapacitorWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Custom CapacitorWebView that intercepts onCreateInputConnection
 * to declare image MIME types support via EditorInfoCompat.
 */
public class StickerWebView extends CapacitorWebView {

    private static final String TAG = "StickerWebView";

    public StickerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection base = super.onCreateInputConnection(outAttrs);
        if (base == null) return null;
        // commitContent exists only from API 25, so below that the plain connection is returned
        // and no image types are declared.
        if (Build.VERSION.SDK_INT < 25) return base;

        // Tell the keyboard we accept image content
        EditorInfoCompat.setContentMimeTypes(outAttrs, new String[]{
            "image/png", "image/jpeg", "image/gif", "image/webp"
        });

        return new StickerInputConnection(base, this);
    }

    // ── Handle image URI from keyboard commitContent ───────────────────────
    void handleImageUri(Uri uri, String mimeType) {
        CTLogger.log(TAG, "handleImageUri: " + uri + " mime=" + mimeType);
        // Reading the URI can be slow, so it happens off the UI thread, and every result goes back
        // to the page through runOnUiThread.
        new Thread(() -> {
            try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
                if (is == null) {
                    CTLogger.log(TAG, "InputStream null for " + uri);
                    notifyJsError("stream_null");
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                byte[] bytes = baos.toByteArray();

                // The 5 MB limit is checked after the whole stream is read. Base64 adds a third,
                // so a 5 MB image becomes about 6.7 MB of string.
                if (bytes.length > 5 * 1024 * 1024) {
                    CTLogger.log(TAG, "Image too large: " + bytes.length + " bytes");
                    notifyJsError("too_large");
                    return;
                }

                String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                String mime = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "image/png";
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again. This lets the string sit inside the single-quoted
                // JavaScript argument below.
                String dataUri = ("data:" + mime + ";base64," + b64)
                    .replace("\\", "\\\\").replace("'", "\\'");

                ((Activity) getContext()).runOnUiThread(() -> {
                    // The && guard skips the call when the page has not defined the handler.
                    evaluateJavascript("window._onNativeImage && window._onNativeImage('" + dataUri + "');", null);
                    CTLogger.log(TAG, "Image sent to JS (" + bytes.length + " bytes)");
                });

            } catch (SecurityException e) {
                // A SecurityException, such as missing read permission on the URI, is reported as
                // permission_denied; any other failure is reported as read_error.
                CTLogger.log(TAG, "SecurityException: " + e.getMessage());
                notifyJsError("permission_denied");
            } catch (Exception e) {
                CTLogger.log(TAG, "handleImageUri error: " + e.getMessage());
                notifyJsError("read_error");
            }
        }).start();
    }

    /**
     * The type is one of the fixed codes from handleImageUri and is placed inside the quotes as it
     * is; evaluateJavascript is posted to the UI thread.
     */
    private void notifyJsError(String type) {
        ((Activity) getContext()).runOnUiThread(() ->
            evaluateJavascript("window._onNativeImageError && window._onNativeImageError('" + type + "');", null)
        );
    }
}
