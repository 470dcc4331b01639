/*
 * Checks the incoming-call flow for conversation 42 under Robolectric: CTCallActivity's
 * auto-accept, decline and closeIfMatching paths and both call receivers. ring posts the call
 * notification and starts the ringtone, so each test can assert that handling the call cancels the
 * one and stops the other; the @After stop keeps a tone from playing into the next test. Started
 * activities are read back from Robolectric's shadows.
 */
package dev.belvinor.calltranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The id that CTCallActivity.answer and CTDeclineReceiver cancel for conversation 42, the hash
     * of "call_" plus the conversation id.
     */
    private final int callNotification = ("call_42").hashCode();

    @After
    public void stopRinging() {
        CTRingtone.stop();
    }

    private void ring() {
        nm.notify(callNotification, new Notification());
        PageShadow.ringtoneIsPlayable();
        CTRingtone.start(app);
        assertTrue(CTRingtone.isPlaying());
    }

    private CTCallActivity screen(Intent extras) {
        // setup runs create, start and resume, so show has already handled the extras when this
        // returns; every screen gets conversation 42.
        return Robolectric.buildActivity(CTCallActivity.class,
                extras.setClass(app, CTCallActivity.class).putExtra("conversation_id", "42")).setup().get();
    }

    private static void assertOpensMainActivity(Intent started, String flag) {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("conversation_id"));
        assertTrue(started.getBooleanExtra(flag, false));
    }

    @Test
    public void autoAcceptOpensTheCallInMainActivity() {
        ring();
        // With auto_accept, show answers straight from onCreate, so MainActivity is already queued
        // and the screen is finishing without any click.
        CTCallActivity screen = screen(new Intent().putExtra("auto_accept", true));
        assertOpensMainActivity(shadowOf(screen).getNextStartedActivity(), "accept_video");
        assertFalse(CTRingtone.isPlaying());
        assertNull(shadowOf(nm).getNotification(callNotification));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineButtonRejectsTheCallInMainActivity() {
        ring();
        CTCallActivity screen = screen(new Intent().putExtra("caller_name", "Alice"));
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.caller_name)).getText().toString());
        // No btn_accept or btn_decline extras are sent, so both labels fall back to the
        // notif_accept and notif_decline string resources.
        assertEquals("Accepter", ((TextView) screen.findViewById(R.id.accept_label)).getText().toString());
        assertEquals("Refuser", ((TextView) screen.findViewById(R.id.decline_label)).getText().toString());

        screen.findViewById(R.id.decline).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertOpensMainActivity(started, "decline");
        assertFalse(started.hasExtra("accept_video"));
        assertFalse(CTRingtone.isPlaying());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeIfMatchingClosesOnlyThatConversation() {
        CTCallActivity screen = screen(new Intent());
        CTCallActivity.closeIfMatching("7");
        // closeIfMatching posts to the main looper, so nothing happens until it is idled;
        // conversation 7 doesn't match 42, so the screen stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        CTCallActivity.closeIfMatching("42");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineReceiverStopsTheCallAndOpensNothing() {
        ring();
        CTCallActivity screen = screen(new Intent());
        // "call_42" hashes to the same id as callNotification, and 42 matches the open screen, so
        // both cancels and the close take effect.
        new CTDeclineReceiver().onReceive(app, new Intent().putExtra("call_id", "call_42").putExtra("conversation_id", "42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CTRingtone.isPlaying());
        assertNull(shadowOf(nm).getNotification(callNotification));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptReceiverOpensTheCallScreenWhenLockedElseMainActivity() {
        Intent accept = new Intent().putExtra("call_id", "call_42").putExtra("conversation_id", "42");
        // With the keyguard locked, the accept action must go through CTCallActivity with
        // auto_accept rather than straight to MainActivity.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ring();
        new CTAcceptReceiver().onReceive(app, accept);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CTCallActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("auto_accept", false));
        assertFalse(CTRingtone.isPlaying());
        assertNull(shadowOf(nm).getNotification(callNotification));

        // Unlocked, the same broadcast must open MainActivity directly with accept_video.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        new CTAcceptReceiver().onReceive(app, accept);
        assertOpensMainActivity(shadowOf(app).getNextStartedActivity(), "accept_video");
    }
}
