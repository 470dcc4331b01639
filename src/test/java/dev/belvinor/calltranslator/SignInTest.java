/*
 * Tests that AndroidBridge.googleSignIn launches a sign-in intent for a result and that the answer
 * ends in one page script: _onGoogleSignInToken with the ID token, or _onGoogleSignInError with a
 * reason. answerSignIn plays the account chooser by popping the launched intent and returning a
 * result to it.
 */
package dev.belvinor.calltranslator;

import static dev.belvinor.calltranslator.PageShadow.await;
import static dev.belvinor.calltranslator.PageShadow.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Plays the sign-in service's account chooser: answers the launched sign-in intent. */
    private static void answerSignIn(MainActivity activity, int resultCode, Intent result) {
        call(activity, "googleSignIn");
        // Idling runs the posted launch first. getNextStartedActivityForResult then pops it, so
        // each answerSignIn uses exactly one launch.
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        assertEquals("000000000000-placeholder.apps.googleusercontent.com", signIn.getStringExtra("server_client_id"));
        shadowOf(activity).receiveResult(signIn, resultCode, result);
    }

    @Test
    public void signedInAccountEndsInItsIdToken() {
        MainActivity activity = PageShadow.start(new Intent());
        answerSignIn(activity, Activity.RESULT_OK, new Intent()
                .putExtra("email", "ana@example.org").putExtra("id_token", "id.token.ana"));
        await("window._onGoogleSignInToken('id.token.ana')");
    }

    @Test
    public void cancelledOrAccountlessSignInEndsInItsError() {
        MainActivity activity = PageShadow.start(new Intent());
        // Three failures run on one activity, and the scripts accumulate. Each awaited fragment is
        // distinct, so an earlier error cannot satisfy a later await.
        answerSignIn(activity, Activity.RESULT_CANCELED, null);
        await("window._onGoogleSignInError('cancelled')");

        answerSignIn(activity, Activity.RESULT_OK, new Intent());
        await("window._onGoogleSignInError('sign_in_failed')");

        answerSignIn(activity, Activity.RESULT_OK, new Intent().putExtra("email", "ana@example.org"));
        await("window._onGoogleSignInError('The credential carries no ID token')");
    }
}
