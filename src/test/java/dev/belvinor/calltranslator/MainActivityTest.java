/*
 * Exercises MainActivity's JavaScript bridge and its Android integrations under Robolectric:
 * startup, push-token registration, intents that open a conversation, back navigation, downloads
 * and the APK installer, video, image and keyboard-image handling. Tests start the activity with
 * PageShadow.start, call bridge methods by name with call, and use await to wait for a script the
 * activity sends to the page or for a condition to hold. What other components would supply is set
 * up through Robolectric shadows (content streams, DownloadManager requests, package archive info)
 * or through LocalServer for real HTTP.
 */
package dev.belvinor.calltranslator;

import static dev.belvinor.calltranslator.PageShadow.await;
import static dev.belvinor.calltranslator.PageShadow.call;
import static dev.belvinor.calltranslator.PageShadow.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.view.inputmethod.EditorInfoCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Intent launch() {
        return new Intent(context, MainActivity.class);
    }

    /** androidx's FileProvider keeps each authority's roots for the whole process; each test has new directories. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is private, hence the reflection; once it is cleared, the next FileProvider
        // lookup reads its paths again against this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void startShowsTheBridgeWebViewWithTheJavaScriptBridge() {
        MainActivity activity = start(launch());
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView instanceof StickerWebView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // call returns the bridge method's own result, so the test can assert it directly.
        assertEquals(true, call(activity, "isPlayStoreBuild"));
        // Only the first start asks for a permission, POST_NOTIFICATIONS; the activity started on
        // the next line asks for none.
        assertEquals(Arrays.asList(android.Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNull(shadowOf(start(launch())).getLastRequestedPermission());
    }

    @Test
    public void resumeRegistersThePushTokenAndPauseLeavesTheForeground() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // This is the token the Firebase Messaging instance hands back in this environment; the
        // activity logs only its first 20 characters followed by an ellipsis.
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        await("registration", () -> org.robolectric.shadows.ShadowLog.getLogsForTag("CT_FCM_RESUME").stream()
                .anyMatch(l -> l.msg.equals("got token: " + token.substring(0, 20) + "...")));
        // The wait ends once either tag has logged, so the test passes whether the request
        // succeeded or failed.
        await("POST", () -> !org.robolectric.shadows.ShadowLog.getLogsForTag("CT_FCM_TOKEN_ERR").isEmpty()
                || !org.robolectric.shadows.ShadowLog.getLogsForTag("CT_FCM_TOKEN").isEmpty());
        // IS_FOREGROUND is a static flag, set by the resume in setup and cleared by pause.
        assertTrue(MainActivity.IS_FOREGROUND);
        controller.pause();
        assertFalse(MainActivity.IS_FOREGROUND);
    }

    @Test
    public void intentsOpenTheirConversation() {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Uses the same id scheme that CTCallActivity uses for a call notification, so opening
        // conversation 7's call must cancel it.
        nm.notify(("call_7").hashCode(), new Notification());
        MainActivity activity = start(launch().putExtra("conversation_id", "7").putExtra("accept_video", true));
        await("window.location.hash = '#/chat/7?accept_video=1'");
        assertNull(shadowOf(nm).getNotification(("call_7").hashCode()));

        // callId and incomingCallId carry a "call_" prefix that the page hash drops; only
        // incomingCallId adds accept_video=1.
        activity.onNewIntent(launch().putExtra("callId", "call_42"));
        await("window.location.hash = '#/chat/42';");
        activity.onNewIntent(launch().putExtra("incomingCallId", "call_9"));
        await("window.location.hash = '#/chat/9?accept_video=1'");
        // A decline both opens the chat with reject_pending_call=1 and sets _pendingRejectCall,
        // which the test awaits next.
        activity.onNewIntent(launch().putExtra("conversation_id", "5").putExtra("decline", true));
        await("window.location.hash = '#/chat/5?reject_pending_call=1'");
        await("window._pendingRejectCall = '5';");
    }

    @Test
    public void backLeavesAChatForTheListElseFinishes() {
        MainActivity activity = start(launch());
        // Back asks the page for its state through a script; answering that script's callback with
        // "chat" keeps the activity open.
        activity.onBackPressed();
        await("'#/conversations'").getValue().onReceiveValue("\"chat\"");
        assertFalse(activity.isFinishing());

        // Clears the recorded scripts so the next await matches this second press, not the first.
        PageShadow.scripts.clear();
        activity.onBackPressed();
        // Any other answer finishes the activity.
        await("'#/conversations'").getValue().onReceiveValue("\"other\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionIsThePackagesVersion() {
        MainActivity activity = start(launch());
        assertEquals("0.4.157", call(activity, "getVersionName"));
        assertEquals(1, call(activity, "getVersionCode"));
    }

    @Test
    public void saveImageEnqueuesADownloadIntoDownloads() {
        MainActivity activity = start(launch());
        // An empty URL is refused with false; a non-empty one returns true and enqueues a
        // download.
        assertEquals(false, call(activity, "saveImage", "", "a.jpg"));
        assertEquals(true, call(activity, "saveImage", "https://app.example/p/1.jpg", "a.jpg"));
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        DownloadManager.Request req = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertEquals(Uri.parse("https://app.example/p/1.jpg"), shadowOf(req).getUri());
        // The file lands in the public Download directory under the name given.
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("/Download/a.jpg"));
    }

    @Test
    public void downloadedApkOpensTheInstallerOnlyForThisAppsUpdate() throws Exception {
        MainActivity activity = start(launch());
        // The installed package and both archives share one signature, so only the archive's
        // package name differs between the two rounds.
        Signature[] signed = {new Signature("0a0b0c")};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = signed;
        // The first round uses an APK of another package, which must be deleted with the error
        // toast and no installer; the second uses this app's own package, which must open the
        // installer.
        for (String archivePackage : new String[] {"com.other.app", context.getPackageName()}) {
            call(activity, "downloadApk", "https://app.example/update.apk");
            DownloadManager dm = context.getSystemService(DownloadManager.class);
            // The newest request's index is taken as its download id, which the completion
            // broadcast carries.
            long id = shadowOf(dm).getRequestCount() - 1;
            File apk = new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
            apk.getParentFile().mkdirs();
            // No download really happens, so the test writes the file where it would land;
            // external storage is then set two directories up.
            Files.write(apk.toPath(), "an apk".getBytes());
            ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());
            PackageInfo archive = new PackageInfo();
            archive.packageName = archivePackage;
            archive.signatures = signed;
            // The package manager reports this info for the file, as it would for a parsed APK.
            shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Idling delivers the completion broadcast, on which the activity checks the file.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent installer = shadowOf(activity).getNextStartedActivity();
            if (archivePackage.equals("com.other.app")) {
                assertFalse(apk.exists());
                assertEquals("Erreur de téléchargement", ShadowToast.getTextOfLatestToast());
                assertNull(installer);
            } else {
                assertTrue(apk.exists());
                assertEquals(Intent.ACTION_VIEW, installer.getAction());
                // The installer gets a FileProvider content URI to call-translator-update.apk
                // under the downloads root, typed as a package archive, with read access granted.
                assertEquals(Uri.parse("content://dev.belvinor.calltranslator.fileprovider/downloads/call-translator-update.apk"), installer.getData());
                assertEquals("application/vnd.android.package-archive", installer.getType());
                assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            }
        }
    }

    /** Plays DownloadManager after a failed download: the download's row has no local file. */
    @Implements(DownloadManager.class)
    public static class FailedDownloads extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Every query returns one row whose local URI is null, as for a download that left no
            // file.
            MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_LOCAL_URI});
            rows.addRow(new Object[] {null});
            return rows;
        }
    }

    @Test
    @Config(shadows = FailedDownloads.class)
    public void failedApkDownloadToastsTheErrorAndStopsListening() {
        MainActivity activity = start(launch());
        call(activity, "downloadApk", "https://app.example/update.apk");
        long id = shadowOf(context.getSystemService(DownloadManager.class)).getRequestCount() - 1;
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        context.sendBroadcast(complete);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Erreur de téléchargement", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the failure, no receiver may remain for the completion intent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).isEmpty());
    }

    @Test
    public void openVideoViewsTheDownloadedFileOrToastsTheError() throws Exception {
        MainActivity activity = start(launch());
        byte[] video = "0123456789".getBytes();
        // Real HTTP: the activity fetches these ten bytes from LocalServer and hands them to a
        // viewer through a video/mp4 FileProvider URI.
        try (LocalServer server = new LocalServer(200, video)) {
            call(activity, "openVideo", server.url("/v/clip.mp4"));
            // The viewer starts only after the fetch, which isn't immediate, so the test waits for
            // it.
            Intent view = await("ACTION_VIEW", () -> shadowOf(activity).getNextStartedActivity());
            assertEquals("video/mp4", view.getType());
            assertEquals("content", view.getData().getScheme());
            assertEquals("dev.belvinor.calltranslator.fileprovider", view.getData().getAuthority());
            // Reading the content URI back must give exactly the served bytes.
            assertTrue(Arrays.equals(video, context.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        }
        try (LocalServer server = new LocalServer(404, new byte[0])) {
            call(activity, "openVideo", server.url("/v/gone.mp4"));
            // A 404 with an empty body must end in the video error toast.
            await("error toast", () -> "Erreur lecture vidéo".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void downloadAndOpenFileViewsTheUrl() {
        MainActivity activity = start(launch());
        call(activity, "downloadAndOpenFile", "https://app.example/f/doc.pdf", "doc.pdf");
        // Nothing is fetched: the view intent starts at once with the remote URL itself.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://app.example/f/doc.pdf"), view.getData());
    }

    @Test
    public void pickImageSendsThePickedImageToThePage() {
        MainActivity activity = start(launch());
        call(activity, "pickImage");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/picked/1");
        byte[] bytes = {1, 2, 3, 4, 5};
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        // The stream is registered before the result arrives because the activity reads the picked
        // URI at that point; the bytes reach the page base64-encoded as a PNG data URL.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        await("_onNativeImage('data:image/png;base64," + Base64.getEncoder().encodeToString(bytes) + "')");
    }

    @Test
    public void keyboardImagesReachThePageOrGiveTheirError() {
        MainActivity activity = start(launch());
        StickerWebView webView = activity.findViewById(R.id.webview);
        EditorInfo info = new EditorInfo();
        InputConnection ic = webView.onCreateInputConnection(info);
        // The webview's input connection advertises these four image types to keyboards that
        // commit rich content.
        assertEquals(Arrays.asList("image/png", "image/jpeg", "image/gif", "image/webp"),
                Arrays.asList(EditorInfoCompat.getContentMimeTypes(info)));

        Uri gif = Uri.parse("content://keyboard/sticker.gif");
        shadowOf(context.getContentResolver()).registerInputStream(gif, new ByteArrayInputStream(new byte[] {7, 8}));
        // A GIF sticker's two bytes reach the page as a GIF data URL, and commitContent reports
        // success.
        assertTrue(ic.commitContent(new InputContentInfo(gif, new ClipDescription("sticker", new String[] {"image/gif"})), 0, null));
        await("_onNativeImage('data:image/gif;base64,Bwg=')");

        Uri big = Uri.parse("content://keyboard/big.png");
        // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte over 5 MiB, which the page must receive
        // as a too_large error instead of an image.
        shadowOf(context.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[5 * 1024 * 1024 + 1]));
        ic.commitContent(new InputContentInfo(big, new ClipDescription("big", new String[] {"image/png"})), 0, null);
        await("_onNativeImageError('too_large')");
    }

    @Test
    public void videoPickerCancelledOrWithoutConversation() {
        MainActivity activity = start(launch());
        call(activity, "pickAndSendVideo", "42", "jwt");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled chooser reports canceled with null for both detail arguments.
        await("_onNativeVideoState('canceled',null,null)");

        // With no conversation id, even a picked video ends in the no-conv error.
        call(activity, "pickAndSendVideo", null, "jwt");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/v/1")));
        await("_onNativeVideoState('error','no-conv',null)");
    }
}
