/*
 * Hosts the Capacitor web app in a WebView and gives it native services through a JavaScript
 * interface named AndroidBridge: Google and Firebase sign-in, image and video picking, a
 * transcode-and-upload pipeline, file and APK downloads, and Play Billing. Each native result goes
 * back to the page as a call to a window._on... callback, evaluated on the UI thread, with string
 * arguments escaped into quoted JS literals. readIntent parses call-notification intents into
 * three pending fields. navigateToConversation later turns those fields into a #/chat/ route once
 * the page's router exists. The lifecycle methods keep cookies flushed, track a foreground flag
 * and tear down billing, the pending download receiver and the video executor.
 */
package dev.belvinor.calltranslator;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.File;

public class MainActivity extends BridgeActivity {
    /**
     * Conversation id taken from a notification intent and waiting to be opened.
     * navigateToConversation reads it and sets it back to null, so each intent opens its chat
     * once.
     */
    private String forcedConversation = null;
    /**
     * When true the route gets ?accept_video=1. It is set by the accept_video extra or the
     * incomingCallId fallback, and cleared by the decline path.
     */
    private boolean forceAcceptVideo = false;
    /**
     * Set only by the decline path of readIntent. It takes effect only when forceAcceptVideo is
     * false, and then adds ?reject_pending_call=1 to the route.
     */
    private boolean intentDecline = false;
    /**
     * Main-thread handler and the runnable that re-posts itself to flush cookies every 15 s. Both
     * are kept so onDestroy can remove the pending post.
     */
    private Handler cookieHandler = null;
    private Runnable cookieFlusher = null;
    /**
     * Null until initBilling runs at the end of onCreate. The billing bridge methods do nothing
     * while it is null.
     */
    private BillingManager billingManager = null;
    /**
     * Receiver for the current APK download. It is kept so onDestroy can unregister it if the
     * download has not finished; the receiver clears it once it has run.
     */
    private BroadcastReceiver apkDownloadReceiver = null;

    // Google Sign-In native
    private GoogleSignInClient googleSignInClient = null;
    /**
     * Launcher for the Google sign-in intent. Its callback chains the Google account to a Firebase
     * sign-in and hands the Firebase ID token to the page.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> googleSignInLauncher = null;

    // Image picker native
    private androidx.activity.result.ActivityResultLauncher<Intent> imagePickerLauncher = null;

    // Video picker + native transcode/upload pipeline
    private androidx.activity.result.ActivityResultLauncher<Intent> videoPickerLauncher = null;
    /**
     * Base address passed to every upload call in nativeVideoSend, including retries.
     */
    private static final String SERVER_URL = "https://videocall.example";
    /**
     * Conversation id and token stored by pickAndSendVideo and read by nativeVideoSend when the
     * picker returns. A later pick overwrites them.
     */
    private String pendingVideoConvId = null;
    private String pendingVideoJwt = null;
    /**
     * Shared between the JS bridge thread, which sets it on cancel, and the video executor, which
     * passes it to the transcoder. It is reset to false on each new pick.
     */
    private java.util.concurrent.atomic.AtomicBoolean videoCancelFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * A single worker thread, so picked videos are transcoded one after another. It is shut down
     * in onDestroy.
     */
    private final java.util.concurrent.ExecutorService videoExecutor =
        java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Intent extra keys read by readIntent; the decline, callId and incomingCallId keys are
     * written inline there.
     */
    private static final String EXTRA_CONV_ID = "conversation_id";
    private static final String EXTRA_ACCEPT_VIDEO = "accept_video";

    /**
     * Set true in onResume and false in onPause and onStop. Being static, it is shared by every
     * instance of the class.
     */
    public static boolean IS_FOREGROUND = false;

    // Billing SKU constants
    private static final String[] CREDIT_SKUS = {
        "credit_nano", "credit_small", "credit_medium", "credit_large", "credit_xl"
    };
    /**
     * Queried together with CREDIT_SKUS in querySkuDetails: five credit packs plus these two give
     * seven product ids in one request.
     */
    private static final String[] SUB_SKUS = {
        "sub_pro", "sub_business"
    };

    /**
     * The order of steps matters here. The three result launchers are registered first, because
     * AndroidX requires registration before the activity starts. readIntent runs before
     * super.onCreate so the pending navigation fields are already set, and bridge is read only
     * after super.onCreate. Billing starts last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable cookies before anything else
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted before super.onCreate creates the WebView. Third-party cookies are
        // enabled later, once the WebView exists.
        cookieManager.setAcceptCookie(true);

        // Initialize Google Sign-In
        googleSignInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The log records only whether result data is present, not what it contains.
                    CTLogger.log("GOOGLE_SIGNIN", "ActivityResult: resultCode=" + result.getResultCode() + " data=" + (result.getData() != null));
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        try {
                            // getResult throws when the task failed. That lands in the catch
                            // below, which reports 'sign_in_failed'.
                            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                            GoogleSignInAccount account = task.getResult();

                            // Only whether each token is present is logged, never its value.
                            CTLogger.log("GOOGLE_SIGNIN", "Got account: email=" + account.getEmail() + " idToken=" + (account.getIdToken() != null) + " serverAuthCode=" + (account.getServerAuthCode() != null));
                            // The Google ID token becomes a Firebase credential. The access-token
                            // argument is null because only the ID token is used.
                            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                            FirebaseAuth.getInstance().signInWithCredential(credential)
                                    .addOnSuccessListener(authResult -> {
                                        // getIdToken(true) forces a fresh Firebase token instead
                                        // of a cached one. That Firebase token, not the Google
                                        // one, is what the page receives.
                                        authResult.getUser().getIdToken(true)
                                                .addOnSuccessListener(tokenResult -> {
                                                    String firebaseIdToken = tokenResult.getToken();
                                                    CTLogger.log("GOOGLE_SIGNIN", "Got Firebase ID token, length=" + firebaseIdToken.length());
                                                    // The JS call is posted to the UI thread because
                                                    // evaluateJavascript must be called there. bridge or
                                                    // its WebView may be gone by then, so both are
                                                    // checked.
                                                    runOnUiThread(() -> {
                                                        WebView webView = (bridge != null) ? bridge.getWebView() : null;
                                                        if (webView != null) {
                                                            // Backslashes are doubled before single quotes are
                                                            // escaped, so the backslashes added for quotes are
                                                            // not doubled again. Example: a'b becomes a\'b and
                                                            // stays one single-quoted JS literal.
                                                            String safeToken = firebaseIdToken.replace("\\", "\\\\").replace("'", "\\'");
                                                            // The && guard turns the call into a no-op when the
                                                            // page has not defined the callback.
                                                            String js = "window._onGoogleSignInToken && window._onGoogleSignInToken('" + safeToken + "');";
                                                            webView.evaluateJavascript(js, null);
                                                        }
                                                    });
                                                })
                                                .addOnFailureListener(e -> {
                                                    CTLogger.log("GOOGLE_SIGNIN_ERR", "getIdToken failed: " + e.getMessage());
                                                    runOnUiThread(() -> {
                                                        WebView webView = (bridge != null) ? bridge.getWebView() : null;
                                                        if (webView != null) {
                                                            // Failure messages reach the page through the same
                                                            // error callback that also receives the fixed codes
                                                            // used further down.
                                                            String err = "window._onGoogleSignInError && window._onGoogleSignInError('" + e.getMessage().replace("'", "\\'") + "');";
                                                            webView.evaluateJavascript(err, null);
                                                        }
                                                    });
                                                });
                                    })
                                    .addOnFailureListener(e -> {
                                        CTLogger.log("GOOGLE_SIGNIN_ERR", "signInWithCredential failed: " + e.getMessage());
                                        runOnUiThread(() -> {
                                            WebView webView = (bridge != null) ? bridge.getWebView() : null;
                                            if (webView != null) {
                                                String err = "window._onGoogleSignInError && window._onGoogleSignInError('" + e.getMessage().replace("'", "\\'") + "');";
                                                webView.evaluateJavascript(err, null);
                                            }
                                        });
                                    });
                        } catch (Exception e) {
                            // Any exception before the Firebase call, such as a failed task
                            // result, maps to the fixed code 'sign_in_failed'.
                            CTLogger.log("GOOGLE_SIGNIN_ERR", "SignIn failed: " + e.getMessage());
                            runOnUiThread(() -> {
                                WebView webView = (bridge != null) ? bridge.getWebView() : null;
                                if (webView != null) {
                                    String err = "window._onGoogleSignInError && window._onGoogleSignInError('sign_in_failed');";
                                    webView.evaluateJavascript(err, null);
                                }
                            });
                        }
                    } else {
                        // For a non-OK result the intent is still decoded, but only to enrich the
                        // log line. The page always gets 'cancelled', whatever the cause.
                        String diag = "resultCode=" + result.getResultCode();
                        if (result.getData() != null) {
                            try {
                                Task<GoogleSignInAccount> t = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                                GoogleSignInAccount acc = t.getResult();
                                diag += " (unexpected success, account=" + (acc != null ? acc.getEmail() : "null") + ")";
                            } catch (com.google.android.gms.tasks.RuntimeExecutionException e) {
                                // getResult wraps a failed task's exception in
                                // RuntimeExecutionException, and its message is appended to the
                                // diagnostic text.
                                diag += " rex=" + e.getMessage();
                            } catch (Exception e) {
                                diag += " err=" + e.getClass().getSimpleName() + ":" + e.getMessage();
                            }
                        }
                        CTLogger.log("GOOGLE_SIGNIN", "Sign-in failed: " + diag);
                        runOnUiThread(() -> {
                            WebView webView = (bridge != null) ? bridge.getWebView() : null;
                            if (webView != null) {
                                String err = "window._onGoogleSignInError && window._onGoogleSignInError('cancelled');";
                                webView.evaluateJavascript(err, null);
                            }
                        });
                    }
                });

        // Initialize image picker (stickers/GIFs from gallery)
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled picks, results without data and data without a URI are all
                    // ignored, with no callback to the page.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        if (imageUri != null) {
                            CTLogger.log("IMAGE_PICKER", "Picked: " + imageUri);
                            WebView webView = (bridge != null) ? bridge.getWebView() : null;
                            // Resolve the MIME type, defaulting to PNG
                            String mime = "image/png";
                            // The resolver's type is used only if it starts with image/.
                            // Otherwise, or if the lookup throws, image/png stays.
                            try {
                                String m = getContentResolver().getType(imageUri);
                                if (m != null && m.startsWith("image/")) mime = m;
                            } catch (Exception ignored) {}
                            CTLogger.log("IMAGE_PICKER", "MIME: " + mime + " uri=" + imageUri);
                            // A StickerWebView takes the URI and MIME type directly. Any other
                            // WebView gets the whole file inlined as a base64 data URI.
                            if (webView instanceof StickerWebView) {
                                // Send to JS via the StickerWebView
                                ((StickerWebView) webView).handleImageUri(imageUri, mime);
                            } else {
                                // Fallback: read image as base64 data URI
                                try (java.io.InputStream is = getContentResolver().openInputStream(imageUri)) {
                                    // The file is read fully into memory in 16 KiB chunks before
                                    // encoding. Base64 turns every 3 bytes into 4 characters, so a
                                    // 300 KB image becomes a string of about 400 KB. NO_WRAP keeps
                                    // it on one line, which a single-quoted JS literal needs.
                                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                                    byte[] buf = new byte[16384];
                                    int n;
                                    while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                                    byte[] bytes = bos.toByteArray();
                                    String base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                                    final String dataUri = "data:" + mime + ";base64," + base64;
                                    // Escape for a single-quoted JS string
                                    final String safeDataUri = dataUri.replace("\\", "\\\\").replace("'", "\\'");
                                    // Posted to the UI thread for evaluateJavascript. webView was
                                    // captured before the file was read.
                                    runOnUiThread(() -> {
                                        if (webView != null) {
                                            webView.evaluateJavascript("window._onNativeImage && window._onNativeImage('" + safeDataUri + "');", null);
                                        }
                                    });
                                } catch (Exception e) {
                                    CTLogger.log("IMAGE_PICKER", "Error: " + e.getMessage());
                                }
                            }
                        }
                    }
                });

        // ── Native video picker → transcode → upload ────────────────────────
        videoPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or missing data reports 'canceled' to the page. Valid
                    // data without a URI returns on the next line with no state update.
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                        // User cancelled the picker
                        emitVideoState("canceled", null, null);
                        return;
                    }
                    Uri videoUri = result.getData().getData();
                    if (videoUri == null) return;
                    CTLogger.log("NATIVE_VIDEO", "Picked: " + videoUri);
                    // nativeVideoSend reads the conversation id and token that pickAndSendVideo
                    // stored before opening the picker.
                    nativeVideoSend(videoUri);
                });

        // Stays empty if the resource is absent, which leaves googleSignInClient null.
        String webClientId = "";

        try {
            // Try resource first
            int resId = getResources().getIdentifier("default_web_client_id", "string", getPackageName());
            if (resId != 0) {
                webClientId = getString(resId);
            }
        } catch (Exception e) {
            CTLogger.log("GOOGLE_SIGNIN", "No web client ID found in resources");
        }

        CTLogger.log("GOOGLE_SIGNIN", "Using webClientId=" + webClientId);

        // requestIdToken with the web client id is what makes the account carry an ID token, which
        // the Firebase credential in the launcher callback needs.
        if (webClientId != null && !webClientId.isEmpty()) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(webClientId)
                    .requestEmail()
                    .requestProfile()
                    .build();
            // While this stays null, isNativeGoogleSignInAvailable returns false and googleSignIn
            // reports 'not_available'.
            googleSignInClient = GoogleSignIn.getClient(this, gso);
            CTLogger.log("GOOGLE_SIGNIN", "Client initialized with web_client_id");
        } else {
            CTLogger.log("GOOGLE_SIGNIN_ERR", "Cannot init — no web_client_id");
        }

        // Read notification call extras before super.onCreate
        readIntent(getIntent());

        // bridge and its WebView are read only after this call.
        super.onCreate(savedInstanceState);

        // Both system bars get the same dark colour, which is why the light-icon appearance flags
        // are cleared below.
        getWindow().setStatusBarColor(Color.parseColor("#0f172a"));
        getWindow().setNavigationBarColor(Color.parseColor("#0f172a"));

        // Use light icons on the dark system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Passing 0 as the value, with both light flags as the mask, clears them and gives
            // light icons on the dark bars.
            getWindow().getInsetsController().setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // Before API 30 the same effect comes from clearing the two light-bar bits in the
            // decor view's visibility flags.
            flags &= ~(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // The notification permission exists from API 33. It is requested at most once, tracked by
        // asked_post_notif in the ct_perms preferences, so a denial is not asked again on later
        // launches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permission = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS);
            android.content.SharedPreferences prefs = getSharedPreferences("ct_perms", MODE_PRIVATE);
            boolean askedOnce = prefs.getBoolean("asked_post_notif", false);
            CTLogger.log("PERM", "POST_NOTIFICATIONS check: " + (permission == android.content.pm.PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED") + " alreadyAsked=" + askedOnce);
            if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED && !askedOnce) {
                // The flag is saved before the request, so it is set whatever the user answers.
                prefs.edit().putBoolean("asked_post_notif", true).apply();
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
                CTLogger.log("PERM", "Requesting POST_NOTIFICATIONS (first time)");
            }
        }

        // Without a WebView none of the setup below runs, so the page gets no AndroidBridge
        // object.
        WebView webView = bridge.getWebView();
        if (webView != null) {
            // Third-party cookie acceptance is set per WebView, so it can only be enabled here,
            // after the WebView exists.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            webView.getSettings().setDomStorageEnabled(true);
            // Only downloads whose URL ends in .apk are acted on. Other downloads started by the
            // page are ignored.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                if (url != null && url.endsWith(".apk")) {
                    downloadApk(url);
                }
            });

            // JS interface for IAP + auth bridge
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // The anonymous object registered as AndroidBridge is all the page can call. Its
            // methods run on a WebView background thread, not the UI thread, so those that start
            // activities or touch the WebView go through runOnUiThread.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void downloadApk(String url) {
                    CTLogger.log("JS_BRIDGE", "downloadApk called: " + url);
                    // Forwards to the activity's downloadApk, the same path used by the WebView
                    // download listener.
                    MainActivity.this.downloadApk(url);
                }

                @JavascriptInterface
                public String getVersionName() {
                    try {
                        // Falls back to 'unknown' if the package lookup throws.
                        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        return "unknown";
                    }
                }

                @JavascriptInterface
                public int getVersionCode() {
                    try {
                        // versionCode is the older int field. A return of 0 means the lookup
                        // failed.
                        return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (Exception e) {
                        return 0;
                    }
                }

                @JavascriptInterface
                public void downloadAndOpenFile(String url, String filename) {
                    CTLogger.log("JS_BRIDGE", "downloadAndOpenFile: " + url);
                    MainActivity.this.downloadAndOpenFile(url, filename);
                }

                // Save an image URL to the device's Downloads folder.
                @JavascriptInterface
                public boolean saveImage(String url, String filename) {
                    return MainActivity.this.saveImageToDownloads(url, filename);
                }

                // Open a remote video URL in the system's native video player.
                @JavascriptInterface
                public boolean openVideo(String url) {
                    // Only the first 80 characters of the URL are logged; a null URL is logged as
                    // "null".
                    CTLogger.log("JS_BRIDGE", "openVideo: " + (url == null ? "null" : url.substring(0, Math.min(80, url.length()))));
                    // Returns true as soon as the download thread starts, not when playback
                    // begins.
                    return MainActivity.this.openVideoExternal(url);
                }

                @JavascriptInterface
                public void querySkuDetails() { MainActivity.this.querySkuDetails(); }

                @JavascriptInterface
                public void launchBillingFlow(String productId) { MainActivity.this.launchBillingFlow(productId); }

                @JavascriptInterface
                public void consumePurchase(String purchaseToken) { MainActivity.this.consumePurchase(purchaseToken); }

                @JavascriptInterface
                public void googleSignIn() {
                    CTLogger.log("GOOGLE_SIGNIN", "googleSignIn called from JS");
                    // A missing client, because no web client id was found, is reported to the
                    // page as 'not_available' without launching anything.
                    if (googleSignInClient == null) {
                        runOnUiThread(() -> {
                            WebView wv = (bridge != null) ? bridge.getWebView() : null;
                            if (wv != null) {
                                wv.evaluateJavascript("window._onGoogleSignInError && window._onGoogleSignInError('not_available');", null);
                            }
                        });
                        return;
                    }
                    // Signing out first clears the cached account, so each request from the page
                    // shows the account chooser instead of reusing the last account.
                    googleSignInClient.signOut();
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    // The outcome arrives in the googleSignInLauncher callback registered in
                    // onCreate.
                    googleSignInLauncher.launch(signInIntent);
                }

                @JavascriptInterface
                public boolean isNativeGoogleSignInAvailable() {
                    // False when no web client id was found at startup.
                    return googleSignInClient != null;
                }

                // Open native image picker → send image back to JS via window._onNativeImage()
                @JavascriptInterface
                public void pickImage() {
                    CTLogger.log("IMAGE_PICKER", "pickImage called from JS");
                    // Launching the picker goes through the UI thread because bridge methods run
                    // on a background thread.
                    runOnUiThread(() -> {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                        Intent chooser = Intent.createChooser(intent, "Sticker / GIF / Photo");
                        imagePickerLauncher.launch(chooser);
                    });
                }

                // ── Native background video pipeline (transcode → upload) ──────
                @JavascriptInterface
                public void pickAndSendVideo(final String convId, final String jwt) {
                    CTLogger.log("NATIVE_VIDEO", "pickAndSendVideo convId=" + convId);
                    // The id and token are stored before the picker opens because its result
                    // arrives later, in a separate callback that passes them on through
                    // nativeVideoSend.
                    pendingVideoConvId = convId;
                    pendingVideoJwt = jwt;
                    // Clears a cancel left over from an earlier send, so it does not abort this
                    // one.
                    videoCancelFlag.set(false);
                    // Open the native picker (Intent must go through the activity)
                    runOnUiThread(() -> {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        Intent chooser = Intent.createChooser(intent, "Video");
                        videoPickerLauncher.launch(chooser);
                    });
                }

                @JavascriptInterface
                public void cancelNativeVideo() {
                    CTLogger.log("NATIVE_VIDEO", "cancel requested");
                    // Only sets the flag. The transcoder receives this flag, and a transcode that
                    // ends with error 'canceled' is reported to the page as 'canceled'.
                    videoCancelFlag.set(true);
                }

                @JavascriptInterface
                public boolean isImagePickerAvailable() {
                    // The three feature probes below return constant true.
                    return true;
                }

                @JavascriptInterface
                public boolean isNativeVideoAvailable() {
                    return true;
                }

                @JavascriptInterface
                public boolean isPlayStoreBuild() {
                    return true;
                }
            }, "AndroidBridge");
        }

        // Explicit cookie flush on startup — catch cookies set during app launch
        new Handler().postDelayed(() -> CookieManager.getInstance().flush(), 3000);

        // Periodically flush cookies to disk
        cookieHandler = new Handler();
        // Runs first at 5 s, then re-posts itself every 15 s, so cookie changes reach disk
        // periodically and not only on pause, stop and destroy. onDestroy removes it.
        cookieFlusher = new Runnable() {
            @Override
            public void run() {
                CookieManager.getInstance().flush();
                cookieHandler.postDelayed(this, 15000);
            }
        };
        cookieHandler.postDelayed(cookieFlusher, 5000);

        // Initialize Google Play Billing
        initBilling();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tapped while the activity already exists arrives here. Navigation is
        // tried at once. onResume calls navigateToConversation again, but by then
        // forcedConversation is null, so that call returns.
        super.onNewIntent(intent);
        readIntent(intent);
        navigateToConversation();
    }

    @Override
    public void onResume() {
        super.onResume();
        IS_FOREGROUND = true;
        // Consumes any pending conversation from the launch intent, and returns at once when none
        // is set.
        navigateToConversation();

        // Re-register the FCM token on every app resume.
        try {
            // The FCM token is fetched on every resume and passed to
            // CTFirebaseMessagingService.registerTokenStatic. The catch covers only exceptions
            // thrown synchronously; task failures arrive in the listener.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        CTLogger.log("FCM_RESUME", "getToken failed: " + task.getException());
                        return;
                    }
                    String token = task.getResult();
                    if (token != null && !token.isEmpty()) {
                        // Only the first 20 characters of the token are logged.
                        CTLogger.log("FCM_RESUME", "got token: " + token.substring(0, 20) + "...");
                        CTFirebaseMessagingService.registerTokenStatic(token);
                    }
                });
        } catch (Exception e) {
            CTLogger.log("FCM_RESUME_ERR", e.getMessage());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The foreground flag is cleared and cookies are flushed on both pause and stop.
        IS_FOREGROUND = false;
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        IS_FOREGROUND = false;
        CookieManager.getInstance().flush();
    }

    @Override
    public void onDestroy() {
        // Cleanup order: the cookie timer is cancelled, billing disconnected and any pending APK
        // receiver unregistered. The video executor is then shut down, so tasks already queued
        // still run but new ones are refused. A last cookie flush comes before super.
        if (cookieHandler != null && cookieFlusher != null) {
            cookieHandler.removeCallbacks(cookieFlusher);
        }
        if (billingManager != null) {
            billingManager.endConnection();
        }
        if (apkDownloadReceiver != null) unregisterReceiver(apkDownloadReceiver);
        videoExecutor.shutdown();
        // Final flush before destroy
        CookieManager.getInstance().flush();
        super.onDestroy();
    }

    /**
     * If the user is on a chat view, go back to the conversations list within
     * the SPA; otherwise fall back to WebView history or the default back action.
     */
    @Override
    public void onBackPressed() {
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // Ask the SPA whether we're on a chat route; if yes, handle locally
        webView.evaluateJavascript(
            "(function(){" +
            "  var h = window.location.hash || '';" +
            "  if (h.indexOf('#/chat/') !== -1) {" +
            "    window.location.hash = '#/conversations';" +
            "    if (window.CTRouter) window.CTRouter.render();" +
            "    return 'chat';" +
            "  }" +
            "  return 'other';" +
            "})()",
            jsResult -> {
                // evaluateJavascript returns a JSON-quoted string, e.g. "\"chat\""
                if ("\"chat\"".equals(jsResult) || "chat".equals(jsResult)) {
                    // Handled — do NOT exit app
                    return;
                }
                // Not on chat: fall back to normal back navigation
                if (webView.canGoBack()) {
                    // The JS result arrives asynchronously, so the fallback back action runs
                    // inside this callback rather than after evaluateJavascript returns.
                    webView.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        );
    }

    /**
     * Parses a launch or new intent into the pending fields without touching the WebView. A
     * decline intent takes priority, then conversation_id, then callId, then incomingCallId. For
     * each accepted id it resets that conversation in CTFirebaseMessagingService and cancels the
     * notification whose id is the hash of "call_" plus the id.
     */
    private void readIntent(Intent intent) {
        if (intent == null) return;

        // Decline action from a call notification: reject the pending call
        if (intent.getBooleanExtra("decline", false)) {
            // A decline intent without a conversation id is still consumed. It returns without
            // falling through to the other lookups.
            String convId = intent.getStringExtra(EXTRA_CONV_ID);
            if (convId != null && !convId.isEmpty()) {
                forcedConversation = convId;
                forceAcceptVideo = false;
                intentDecline = true;
                CTFirebaseMessagingService.resetConversation(convId);

                // String.hashCode of "call_" plus the id, the same formula used below, so both
                // paths cancel the same notification for a given conversation.
                int notifId = ("call_" + convId).hashCode();
                NotificationManager notifManager = getSystemService(NotificationManager.class);
                if (notifManager != null) notifManager.cancel(notifId);
            }
            return;
        }

        // 1. Try conversation_id from the intent extras
        String convId = intent.getStringExtra(EXTRA_CONV_ID);
        // accept_video defaults to false when the extra is absent.
        boolean acceptVideo = intent.getBooleanExtra(EXTRA_ACCEPT_VIDEO, false);

        // Try callId ("call_<convId>")
        if (convId == null || convId.isEmpty()) {
            String callId = intent.getStringExtra("callId");
            if (callId != null && callId.startsWith("call_")) {
                // substring(5) drops the "call_" prefix, so "call_abc" gives "abc". A value with
                // any other prefix is ignored.
                convId = callId.substring(5);
            }
        }

        // Fallback: incomingCallId ("call_<convId>") always opens the call
        if (convId == null || convId.isEmpty()) {
            String incomingCallId = intent.getStringExtra("incomingCallId");
            if (incomingCallId != null && incomingCallId.startsWith("call_")) {
                convId = incomingCallId.substring(5);
                // Unlike callId, this source forces the accept flag, so the chat opens already
                // answering the call.
                acceptVideo = true;
            }
        }

        // When no source yields an id nothing is stored, so any earlier pending conversation stays
        // as it was.
        if (convId != null && !convId.isEmpty()) {
            forcedConversation = convId;
            forceAcceptVideo = acceptVideo;
            CTFirebaseMessagingService.resetConversation(convId);
            int notifId = ("call_" + convId).hashCode();
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(notifId);
            return;
        }
    }

    /**
     * Turns the pending fields into a #/chat/<id> hash and clears them. It then keeps trying to
     * set the hash until the page's window.CTRouter exists.
     */
    private void navigateToConversation() {
        if (forcedConversation == null) return;
        final WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView == null) return;

        // Escape the id before it is embedded in JavaScript string literals
        final String convId = forcedConversation.replace("\\", "\\\\").replace("'", "\\'");

        // Build hash with the appropriate flag:
        // - accept_video=1 → answer the incoming call
        // - reject_pending_call=1 → reject the pending call
        // - default → no flag
        final String hash;
        // Accept takes priority over decline. With neither flag the plain chat route is used.
        // Example: id 42 with accept gives #/chat/42?accept_video=1.
        if (forceAcceptVideo) hash = "#/chat/" + convId + "?accept_video=1";
        else if (intentDecline) hash = "#/chat/" + convId + "?reject_pending_call=1";
        else hash = "#/chat/" + convId;
        // Cleared before the async work starts, so a later onResume does not begin a second
        // navigation for the same intent.
        forcedConversation = null;
        forceAcceptVideo = false;
        intentDecline = false;

        // Derived from the hash, so at most one of the two is true.
        final boolean hasAcceptVideo = hash.indexOf("accept_video=1") >= 0;
        final boolean hasRejectCall = hash.indexOf("reject_pending_call=1") >= 0;

        // Set the pending flags early, before CTRouter is ready
        webView.post(() -> {
            // This early write sets the pending global even before the router loads. The polling
            // script below writes it again once the router exists.
            if (hasAcceptVideo) {
                webView.evaluateJavascript(
                    "window._pendingAcceptVideo = '" + convId + "';" +
                    "console.log('[VIDEO DEBUG][JAVA] EARLY set _pendingAcceptVideo=" + convId + "');",
                    null
                );
            } else if (hasRejectCall) {
                webView.evaluateJavascript(
                    "window._pendingRejectCall = '" + convId + "';",
                    null
                );
            }
        });

        // Polling runs on a plain thread so the sleeps do not block the UI. There are up to 20
        // attempts of about 400 ms each (300 ms before posting, 100 ms after), roughly 8 s in all,
        // after which it stops without notice.
        new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                // A one-element array lets the WebView callback set a flag that the thread can
                // read. A new one is made for each attempt.
                final boolean[] done = {false};
                try { Thread.sleep(300); } catch (InterruptedException e) {}

                webView.post(() -> {
                    // hash and convId are concatenated into the script as single-quoted literals,
                    // so the script checks the flags by searching the hash text itself.
                    webView.evaluateJavascript(
                        "(function(){" +
                        "  if (window.CTRouter) {" +
                        "    window.location.hash = '" + hash + "';" +
                        // Fallback bridge: set flags again in case EARLY path was missed
                        "    if ('" + hash + "'.indexOf('accept_video=1') >= 0) {" +
                        "      window._pendingAcceptVideo = '" + convId + "';" +
                        "      console.log('[VIDEO DEBUG][JAVA] Set _pendingAcceptVideo=' + '" + convId + "' + ' and hash=' + '" + hash + "');" +
                        "    }" +
                        "    if ('" + hash + "'.indexOf('reject_pending_call=1') >= 0) {" +
                        "      window._pendingRejectCall = '" + convId + "';" +
                        "    }" +
                        "    return 'ok';" +
                        "  }" +
                        "  console.log('[VIDEO DEBUG][JAVA] CTRouter not ready yet');" +
                        "  return 'wait';" +
                        "})()",
                        result -> {
                            // evaluateJavascript hands back the JSON form of the return value, so
                            // 'ok' arrives as "ok" with quotes. The unquoted form is accepted too.
                            if ("ok".equals(result) || "\"ok\"".equals(result)) {
                                done[0] = true;
                                CTLogger.log("NAV_CONV", "Navigated to " + hash);
                            }
                        }
                    );
                });

                try { Thread.sleep(100); } catch (InterruptedException e) {}
                // The callback runs on the UI thread after the script finishes. If it has not run
                // within the 100 ms pause, another attempt sets the same hash again.
                if (done[0]) break;
            }
        }).start();
    }

    /**
     * Enqueues the update APK with DownloadManager into the public Downloads folder under a fixed
     * name. It then registers a one-shot receiver that checks the finished file and opens the
     * package installer.
     */
    public void downloadApk(String apkUrl) {
        CTLogger.log("APK_DL", "Starting download: " + apkUrl);
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl));
            req.setTitle("Mise à jour Video Call Translator");
            req.setDescription("Téléchargement de la mise à jour...");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The same file name is used for every update download.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "call-translator-update.apk");
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            req.setMimeType("application/vnd.android.package-archive");

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Without a DownloadManager nothing is queued and no toast is shown.
            if (dm == null) return;
            long downloadId = dm.enqueue(req);
            CTLogger.log("APK_DL", "Enqueued id=" + downloadId);

            BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the id is
                    // compared with the one enqueued above. Other downloads leave the receiver
                    // registered.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id != downloadId) return;
                    CTLogger.log("APK_DL", "Download complete id=" + id + ", launching installer");

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor cursor = dm.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        String uriStr = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                        cursor.close();
                        // A failed download has no local file and takes the error branch below.
                        File apkFile = new File(uriStr != null ? Uri.parse(uriStr).getPath() : "");
                        CTLogger.log("APK_DL", "APK file: " + apkFile.getAbsolutePath() + " exists=" + apkFile.exists());

                        // A null URI, or a package or signature mismatch, deletes the file and
                        // shows an error toast. Only an APK that passes isUpdateForThisApp reaches
                        // the installer.
                        if (uriStr == null || !isUpdateForThisApp(apkFile)) {
                            CTLogger.log("APK_DL_ERR", "APK package or signature does not match this app");
                            apkFile.delete();
                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Erreur de téléchargement", Toast.LENGTH_LONG).show());
                        } else {
                            // The file is exposed through the FileProvider authority packageName +
                            // ".fileprovider". The installer gets read access through the grant
                            // flag and opens in a new task.
                            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(installIntent);
                            CTLogger.log("APK_DL", "Installer launched");
                        }
                    } else if (cursor != null) cursor.close();
                    // The receiver unregisters itself whatever the outcome, but only once its own
                    // download has finished. Clearing the field keeps onDestroy from unregistering
                    // it a second time.
                    context.unregisterReceiver(this);
                    apkDownloadReceiver = null;
                }
            };

            // Stored so onDestroy can unregister the receiver if the activity ends before the
            // download completes.
            apkDownloadReceiver = onDownloadComplete;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 registerReceiver needs an explicit export flag. It is exported so
                // the completion broadcast from the system download service can reach it.
                registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
            } else {
                registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

            // The toast confirms only that the request was queued.
            runOnUiThread(() -> Toast.makeText(this, "Téléchargement démarré...", Toast.LENGTH_SHORT).show());
        } catch (Exception e) {
            CTLogger.log("APK_DL_ERR", "Download failed: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Erreur de téléchargement", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Check that a downloaded APK has this app's package name and is signed
     * with the same certificates as the installed app.
     */
    @SuppressWarnings("deprecation")
    private boolean isUpdateForThisApp(File apkFile) {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            // GET_SIGNATURES makes both lookups fill the signatures arrays that are compared
            // below.
            int flags = android.content.pm.PackageManager.GET_SIGNATURES;
            android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
            // A file that does not parse as a package, or that declares a different package name,
            // fails here.
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            android.content.pm.PackageInfo installed = pm.getPackageInfo(getPackageName(), flags);
            // Empty or missing certificate lists on either side fail, rather than comparing as
            // equal.
            if (archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) return false;
            // Sets make the comparison ignore order and duplicates. Both must hold exactly the
            // same certificates, so an APK with an extra or a missing certificate is rejected.
            java.util.Set<android.content.pm.Signature> a = new java.util.HashSet<>(java.util.Arrays.asList(archive.signatures));
            java.util.Set<android.content.pm.Signature> b = new java.util.HashSet<>(java.util.Arrays.asList(installed.signatures));
            return a.equals(b);
        } catch (Exception e) {
            CTLogger.log("APK_DL_ERR", "APK check failed: " + e.getMessage());
            // Any exception, such as an unreadable file, counts as a mismatch.
            return false;
        }
    }

    /**
     * Save an image URL to the device's Downloads folder.
     *
     * Called from JS via window.AndroidBridge.saveImage(url, filename).
     * Uses DownloadManager so the user sees a notification.
     */
    public boolean saveImageToDownloads(String url, String filename) {
        // A null or empty URL returns false before any request is built.
        if (url == null || url.isEmpty()) return false;
        try {
            CTLogger.log("PHOTO_DL", "saving: " + url.substring(0, Math.min(80, url.length())) + "...");
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // Without a filename, photo_<milliseconds>.jpg is used. A given filename is used as
            // is.
            String safeName = (filename == null || filename.isEmpty()) ? ("photo_" + System.currentTimeMillis() + ".jpg") : filename;
            req.setTitle(safeName);
            req.setDescription("Sauvegarde de la photo...");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName);
            // The MIME type is image/jpeg whatever the actual file is.
            req.setMimeType("image/jpeg");
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return false;
            dm.enqueue(req);
            runOnUiThread(() -> Toast.makeText(this, "📥 Téléchargement démarré", Toast.LENGTH_SHORT).show());
            // true means only that the download was queued, not that it finished.
            return true;
        } catch (Exception e) {
            CTLogger.log("PHOTO_DL_ERR", "save failed: " + e.getMessage());
            // The exception message is shown to the user in the toast as is.
            runOnUiThread(() -> Toast.makeText(this, "Erreur: " + e.getMessage(), Toast.LENGTH_LONG).show());
            return false;
        }
    }

    /**
     * Open a remote video URL with an ACTION_VIEW intent.
     *
     * The video is first downloaded to the cache directory on a background
     * thread, then shared through a FileProvider URI.
     */
    private boolean openVideoExternal(String url) {
        try {
            // A null or empty URL returns false before any toast or thread.
            if (url == null || url.isEmpty()) return false;
            CTLogger.log("VIDEO_PLAYER", "downloading video for native playback…");
            // Quick toast so the user knows something is happening
            runOnUiThread(() -> Toast.makeText(this, "🎬 …", Toast.LENGTH_SHORT).show());

            new Thread(() -> {
                File out = null;
                try {
                    // The extension is webm if the URL contains .webm anywhere, including its
                    // query string. Everything else is treated as mp4.
                    String ext = url.contains(".webm") ? "webm" : "mp4";
                    // Timestamped name, so each open writes a new file in the cache directory.
                    out = new File(getCacheDir(), "ct_video_" + System.currentTimeMillis() + "." + ext);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    // 15 s to connect, and 60 s for each read rather than for the whole transfer.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    conn.connect();
                    // Any status other than 200 shows an error and returns. No file exists yet,
                    // because the output stream is opened only after this check.
                    if (conn.getResponseCode() != 200) {
                        CTLogger.log("VIDEO_PLAYER_ERR", "HTTP " + conn.getResponseCode());
                        runOnUiThread(() -> Toast.makeText(this, "Erreur lecture vidéo", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    try (java.io.InputStream in = conn.getInputStream();
                         java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                    // Shared through the same FileProvider authority as the APK installer, with
                    // read permission granted to the player.
                    Uri cacheUri = FileProvider.getUriForFile(
                        this, getPackageName() + ".fileprovider", out);
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    // The MIME type follows the file name's extension, chosen earlier from the
                    // URL.
                    view.setDataAndType(cacheUri, out.getName().endsWith(".webm") ? "video/webm" : "video/mp4");
                    view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(view);
                    // On success the cache file is left in place for the player to read.
                    CTLogger.log("VIDEO_PLAYER", "native player launched (" + out.length() + "B)");
                } catch (Exception e) {
                    CTLogger.log("VIDEO_PLAYER_ERR", "openVideo failed: " + e.getMessage());
                    runOnUiThread(() -> Toast.makeText(this, "Erreur lecture vidéo", Toast.LENGTH_SHORT).show());
                    // A failure after the file was created deletes the partial download.
                    if (out != null) {
                        try {
                            out.delete();
                        } catch (Exception ignored) {}
                    }
                }
            }, "ct-video-player").start();
            // Returns right after the thread starts. Download errors are reported only by toast.
            return true;
        } catch (Exception e) {
            CTLogger.log("VIDEO_PLAYER_ERR", "openVideo dispatch failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it, so the file is fetched and opened
     * outside this app. A null URL throws at the log line and ends in the error toast.
     */
    private void downloadAndOpenFile(String url, String filename) {
        try {
            CTLogger.log("DOC_DL", "Opening URL in browser: " + url.substring(0, Math.min(80, url.length())) + "...");
            // Open the download URL directly in a browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            CTLogger.log("DOC_DL_ERR", "Failed: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Erreur: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    // ── IAP Bridge Methods ─────────────────────────────────────────────────

    private void initBilling() {
        // Every callback posts to the UI thread before calling into the page, because
        // evaluateJavascript must run there.
        billingManager = new BillingManager(this, new BillingManager.BillingCallback() {
            @Override
            public void onSkuDetailsReady(String productsJson) {
                CTLogger.log("BILLING", "onSkuDetailsReady: json=" + productsJson);
                android.util.Log.d("CT-BILLING", "onSkuDetailsReady: json length=" + productsJson.length());
                runOnUiThread(() -> {
                    WebView webView = (bridge != null) ? bridge.getWebView() : null;
                    if (webView != null) {
                        // The JSON is passed as a single-quoted JS string, so newlines and
                        // carriage returns are escaped along with backslashes and quotes; a
                        // literal line break would end the string.
                        String safeJson = productsJson.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                        String js = "window._onSkuDetails && window._onSkuDetails('" + safeJson + "');";
                        android.util.Log.d("CT-BILLING", "Evaluating JS (escaped, len=" + js.length() + ")");
                        webView.evaluateJavascript(js, null);
                    } else {
                        android.util.Log.e("CT-BILLING", "onSkuDetailsReady: WebView is NULL! bridge=" + bridge);
                    }
                });
            }

            @Override
            public void onPurchaseSuccess(String productId, String purchaseToken, String orderId) {
                CTLogger.log("BILLING", "Purchase OK: sku=" + productId + " order=" + orderId);
                runOnUiThread(() -> {
                    WebView webView = (bridge != null) ? bridge.getWebView() : null;
                    if (webView != null) {
                        // The arguments are productId, purchaseToken and orderId. A null orderId
                        // becomes an empty string.
                        String js = "window._onPurchaseSuccess && window._onPurchaseSuccess('"
                            + productId + "','" + purchaseToken.replace("'", "\\'") + "','" + (orderId != null ? orderId.replace("'", "\\'") : "") + "');";
                        webView.evaluateJavascript(js, null);
                    }
                });
            }

            @Override
            public void onPurchaseError(int responseCode, String message) {
                CTLogger.log("BILLING", "Purchase error: code=" + responseCode + " msg=" + message);
                runOnUiThread(() -> {
                    WebView webView = (bridge != null) ? bridge.getWebView() : null;
                    if (webView != null) {
                        // The response code goes in as a bare number and the message as a quoted
                        // string.
                        String js = "window._onPurchaseError && window._onPurchaseError(" + responseCode + ",'" + message.replace("'", "\\'") + "');";
                        webView.evaluateJavascript(js, null);
                    }
                });
            }

            @Override
            public void onSubscriptionSuccess(String productId, String purchaseToken, String orderId) {
                CTLogger.log("BILLING", "Subscription OK: sku=" + productId + " order=" + orderId);
                runOnUiThread(() -> {
                    WebView webView = (bridge != null) ? bridge.getWebView() : null;
                    if (webView != null) {
                        // Same argument layout as the purchase callback but a separate JS
                        // callback, so the page can tell subscriptions apart from credit packs.
                        String js = "window._onSubscriptionSuccess && window._onSubscriptionSuccess('"
                            + productId + "','" + purchaseToken.replace("'", "\\'") + "','" + (orderId != null ? orderId.replace("'", "\\'") : "") + "');";
                        webView.evaluateJavascript(js, null);
                    }
                });
            }
        });
        // The billing connection is started once, at the end of onCreate.
        billingManager.startConnection();
    }

    @JavascriptInterface
    public void querySkuDetails() {
        CTLogger.log("BILLING", "querySkuDetails called from JS");
        if (billingManager != null) {
            // All seven product ids go out in one query, credit packs first. Results come back
            // through onSkuDetailsReady.
            java.util.List<String> skus = new java.util.ArrayList<>();
            // Credit packs = consumable products
            for (String s : CREDIT_SKUS) skus.add(s);
            // Subscriptions
            for (String s : SUB_SKUS) skus.add(s);
            billingManager.querySkuDetails(skus);
        }
    }

    @JavascriptInterface
    public void launchBillingFlow(String productId) {
        CTLogger.log("BILLING", "launchBillingFlow: " + productId);
        if (billingManager != null) {
            // The activity is passed along with the product id. Outcomes return through the
            // callbacks registered in initBilling.
            billingManager.launchBillingFlow(this, productId);
        }
    }

    @JavascriptInterface
    public void consumePurchase(String token) {
        CTLogger.log("BILLING", "consumePurchase: " + token);
        if (billingManager != null) {
            // When billingManager is null the call is dropped without notice to the page.
            billingManager.consumePurchase(token);
        }
    }

    @JavascriptInterface
    public boolean isPlayStoreBuild() {
        // Constant true, like the bridge object's isPlayStoreBuild.
        return true;
    }

    private static String jsonQuote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        sb.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Emit a state update to the WebView via window._onNativeVideoState(phase, detail, pct).
     * detail is a string or null; pct is an int or null.
     */
    private void emitVideoState(final String phase, final String errMsg, final Integer pct) {
        // phase is inserted without escaping; every caller here passes a fixed word. errMsg is
        // escaped like other single-quoted values, and a null value becomes the JS literal null.
        // Example: ("percent", "upload", 85) produces
        // window._onNativeVideoState('percent','upload',85).
        runOnUiThread(() -> {
            WebView wv = (bridge != null) ? bridge.getWebView() : null;
            if (wv == null) return;
            String err = (errMsg == null) ? "null" : "'" + errMsg.replace("\\","\\\\").replace("'","\\'") + "'";
            String p = (pct == null) ? "null" : pct.toString();
            String js = "window._onNativeVideoState && window._onNativeVideoState('"
                + phase + "'," + err + "," + p + ");";
            wv.evaluateJavascript(js, null);
        });
    }

    /**
     * Background pipeline on videoExecutor: transcode the picked URI to an MP4
     * in the cache directory, then upload it with progress and up to 3 retries.
     * JS state emissions are posted via runOnUiThread.
     */
    private void nativeVideoSend(final Uri videoUri) {
        // The pending id and token are copied once, so later changes to the fields do not affect
        // this pipeline. A null id reports error 'no-conv' without starting anything.
        final String convId = pendingVideoConvId;
        final String jwt = pendingVideoJwt;
        if (convId == null) {
            emitVideoState("error", "no-conv", null);
            return;
        }
        // Forward transcoder trace lines to the log and the WebView console
        CTVideoTranscoder.traceSink = (line) -> {
            // Trace lines go to the log and, through jsonQuote, to window._vlogNative. The sink is
            // a static field on the transcoder, so it is replaced on each send.
            CTLogger.log("NATIVE_VIDEO", line);
            runOnUiThread(() -> {
                WebView wv = (bridge != null) ? bridge.getWebView() : null;
                if (wv != null) {
                    // jsonQuote yields a double-quoted literal, so a trace line may contain
                    // quotes, backslashes or control characters.
                    wv.evaluateJavascript("window._vlogNative && window._vlogNative(" + jsonQuote(line) + ");", null);
                }
            });
        };
        // Everything in this task runs on the single video thread, so a second send's transcode
        // waits until this task returns.
        videoExecutor.execute(() -> {
            // Timestamped MP4 in the cache directory. It is deleted after upload success, after
            // the final upload failure, or on an exception.
            File out = new File(getCacheDir(), "ct_native_" + System.currentTimeMillis() + ".mp4");
            try {
                CTLogger.log("NATIVE_VIDEO", "transcode start");
                // States are reported in this order: transcode at 0, percent updates tagged
                // 'transcode', uploading with the output size, percent updates tagged 'upload',
                // then done, error or canceled.
                emitVideoState("transcode", null, 0);
                final CTVideoTranscoder.Result tr = CTVideoTranscoder.transcode(
                    this, videoUri, out,
                    pct -> emitVideoState("percent", "transcode", pct),
                    videoCancelFlag
                );
                // A transcode result with error 'canceled' becomes the 'canceled' state. Any other
                // error string goes to the page as is.
                if (!tr.ok) {
                    if ("canceled".equals(tr.error)) emitVideoState("canceled", null, null);
                    else emitVideoState("error", tr.error, null);
                    return;
                }
                // durationUs / 1000 converts the clip duration from microseconds to milliseconds
                // for the log.
                CTLogger.log("NATIVE_VIDEO", "transcode ok: " + tr.inputBytes + "B → " + tr.outputBytes + "B in " + tr.ms + "ms (" + tr.width + "x" + tr.height + ", " + (tr.durationUs/1000) + "ms)");

                // Here the detail is the output size in bytes, sent as a string.
                emitVideoState("uploading", String.valueOf(tr.outputBytes), 0);
                // One-element arrays let the callback count retries and refer to itself when it
                // starts the upload again.
                final int[] retries = {0};
                final CTVideoUploader.ResultCallback[] cb = new CTVideoUploader.ResultCallback[1];
                cb[0] = (ok, urlOrBody, error) -> {
                    if (ok) {
                        CTLogger.log("NATIVE_VIDEO", "upload ok: " + urlOrBody);
                        emitVideoState("done", urlOrBody, 100);
                        out.delete();
                        return;
                    }
                    // The counter rises before the check. Failures 1 to 3 schedule a retry and the
                    // fourth is final, so at most four uploads run. An error of 'canceled' ends at
                    // once without retrying.
                    retries[0]++;
                    if (retries[0] > 3 || "canceled".equals(error)) {
                        CTLogger.log("NATIVE_VIDEO", "upload FAILED after retries: " + error + " " + urlOrBody);
                        emitVideoState("error", "upload:" + error, null);
                        out.delete();
                        return;
                    }
                    // Backoff is 2 s before the first retry, 5 s before the second and 8 s before
                    // the third.
                    long delay = (retries[0] == 1) ? 2000 : (retries[0] == 2) ? 5000 : 8000;
                    CTLogger.log("NATIVE_VIDEO", "upload retry " + retries[0] + "/3 in " + delay + "ms: " + error);
                    // During a retry the detail is 'retry' and the percent slot carries the retry
                    // number, not a percentage.
                    emitVideoState("uploading", "retry", retries[0]);
                    // The retry is posted to the main looper, not to the video executor.
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() ->
                        CTVideoUploader.upload(SERVER_URL, convId, jwt, out,
                            pct -> emitVideoState("percent", "upload", 70 + pct * 30 / 100),
                            cb[0]), delay);
                    };
                // Upload progress is mapped into 70 to 100 with integer arithmetic: pct 0 gives
                // 70, pct 50 gives 85 and pct 100 gives 100.
                CTVideoUploader.upload(SERVER_URL, convId, jwt, out,
                    pct -> emitVideoState("percent", "upload", 70 + pct * 30 / 100),
                    cb[0]);
            } catch (Exception e) {
                // Any exception during transcoding or while starting the upload reports the
                // exception class name and deletes the output file.
                CTLogger.log("NATIVE_VIDEO", "pipeline exception", e);
                emitVideoState("error", "exception:" + e.getClass().getSimpleName(), null);
                out.delete();
            }
        });
    }
}
