/*
 * Sends a broadcast straight to LogUploadReceiver and checks its two toasts: the sending notice,
 * then an error once starting the logcat program fails under Robolectric.
 */
package dev.belvinor.calltranslator;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogUploadReceiverTest {

    @Test
    public void broadcastShowsTheToastThenTheFailureWithoutLogcat() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, LogUploadReceiver.class)));
        // Idling shows the first toast; the error toast comes later, so the test waits for it
        // rather than reading it at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Envoi des logs en cours...", ShadowToast.getTextOfLatestToast());
        PageShadow.await("error toast", () -> ShadowToast.getTextOfLatestToast().startsWith("Erreur: Cannot run program \"logcat\""));
    }
}
