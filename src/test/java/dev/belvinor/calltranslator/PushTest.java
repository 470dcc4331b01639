/*
 * Robolectric tests of push handling. Each test starts CTFirebaseMessagingService with data extras
 * as the push service would. It then polls for the notification, ringtone state, log line or page
 * script it expects. Before each test the app reads as background both through
 * MainActivity.IS_FOREGROUND and through the process importance ActivityManager reports, the
 * service's state is reset and the ringtone is made playable. After each test the ringtone is
 * stopped so it cannot carry into the next one.
 */
package dev.belvinor.calltranslator;

import static dev.belvinor.calltranslator.PageShadow.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void appInBackground() {
        MainActivity.IS_FOREGROUND = false;
        CTFirebaseMessagingService.resetAll();
        PageShadow.ringtoneIsPlayable();
        inForeground(false);
    }

    @After
    public void stopRinging() {
        CTRingtone.stop();
    }

    private void inForeground(boolean foreground) {
        // The process has pid 1 and no package list. CACHED importance reads as background and
        // FOREGROUND as foreground, and setProcesses replaces whatever list ActivityManager
        // returned before.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Plays Google's push service: starts the messaging service with an intent carrying the data. */
    private void deliver(Intent intent) {
        // The service is created, then given one start command with flags 0 and startId 1. Its
        // effects may come after this returns, which is why the tests poll with await.
        Robolectric.buildService(CTFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments alternate key and value. For example, push("type", "video_ring",
        // "conversation_id", "42") puts two extras, and an odd count throws when it reads past the
        // end.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        deliver(intent);
    }

    private static void awaitLog(String tag, String msg) {
        // The probe yields false until a log line of that tag contains msg, so await keeps
        // polling.
        await(tag + " " + msg, () -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(msg)));
    }

    @Test
    public void ringInBackgroundShowsTheCallUntilCancelled() {
        push("type", "video_ring", "conversation_id", "42", "title", "Alice", "sender_id", "u1");
        // The call notification is looked up under the hash of "call_42", built from the
        // conversation id, with no tag.
        int id = ("call_42").hashCode();
        Notification n = await("call notification", () -> shadowOf(nm).getNotification(id));
        assertEquals("ct_calls_v6", n.getChannelId());
        assertEquals("📞 Alice", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Accepter", n.actions[0].title.toString());
        // getSavedIntent gives the intent each PendingIntent wraps. The Accept action opens the
        // call screen with auto_accept true, while the full-screen intent opens it with
        // auto_accept false.
        Intent accept = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(CTCallActivity.class.getName(), accept.getComponent().getClassName());
        assertTrue(accept.getBooleanExtra("auto_accept", false));
        Intent callScreen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(CTCallActivity.class.getName(), callScreen.getComponent().getClassName());
        assertFalse(callScreen.getBooleanExtra("auto_accept", false));
        assertEquals(CTDeclineReceiver.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.deleteIntent).isBroadcast());
        await("ringtone", CTRingtone::isPlaying);

        push("type", "call_cancel", "conversation_id", "42");
        // A call_cancel for the same conversation must both stop the ringtone and remove the
        // notification.
        await("ringtone stopped", () -> !CTRingtone.isPlaying());
        assertNull(shadowOf(nm).getNotification(id));
    }

    @Test
    public void ringInForegroundOrWithoutConversationShowsNothing() {
        // With no conversation_id, only an error is logged. Once in the foreground, only a log
        // line appears, and the zero count checks that neither push posted anything.
        push("type", "video_ring", "title", "Alice");
        awaitLog("CT_CALL_ERR", "missing conversation_id");

        inForeground(true);
        push("type", "video_ring", "conversation_id", "43", "title", "Alice");
        awaitLog("CT_CALL", "foreground — JS banner handles it");
        assertEquals(0, shadowOf(nm).size());
        assertFalse(CTRingtone.isPlaying());
    }

    @Test
    public void chatPushesStackPerConversation() {
        String longLine = "x".repeat(100);
        push("title", "Bob", "body", "Salut", "conversation_id", "c1");
        push("title", "Bob", "body", "Ça va ?", "conversation_id", "c1");
        push("title", "Bob", "body", longLine, "conversation_id", "c1");
        // All three pushes post under the same id, the hash of "c1", so the test waits until the
        // title shows a count of 3.
        Notification n = await("third message", () -> {
            Notification posted = shadowOf(nm).getNotification("c1".hashCode());
            return posted != null && "💬 Bob (3)".equals(posted.extras.getString(Notification.EXTRA_TITLE)) ? posted : null;
        });
        assertEquals("ct_messages", n.getChannelId());
        // Messages stack one per line in order of arrival. The 100-character line is cut to 77
        // characters plus "…".
        assertEquals("Salut\nÇa va ?\n" + "x".repeat(77) + "…", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void chatPushAndNewTokenReachThePageWhileMainActivityRuns() {
        // While MainActivity runs, the chat push goes to the page as a 'pushNotificationReceived'
        // script with the body as JSON, and no system notification is posted.
        PageShadow.start(new Intent(app, MainActivity.class));
        push("title", "Bob", "body", "Salut", "conversation_id", "c2");
        assertTrue(PageShadow.await("'pushNotificationReceived'").getKey().contains("\"body\":\"Salut\""));
        awaitLog("CT_MSG_FG", "skipping system notification");
        assertEquals(0, shadowOf(nm).size());

        // The 156-character token must reach the page whole inside the 'registration' script.
        String token = "token-" + "t".repeat(150);
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token));
        assertTrue(PageShadow.await("'registration'").getKey().contains(token));
    }
}
