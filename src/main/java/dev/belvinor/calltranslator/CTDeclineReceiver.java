/*
 * Handles the decline action of an incoming-call notification and its swipe-away. It stops the
 * ringtone, cancels the call notifications and closes CTCallActivity for that conversation; it
 * opens no screen.
 */
package dev.belvinor.calltranslator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class CTDeclineReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("call_id");
        String convId = intent.getStringExtra("conversation_id");

        CTLogger.log("DECLINE_RECV", "onReceive callId=" + callId + " convId=" + convId);

        CTRingtone.stop();

        // Same ids as CTAcceptReceiver: a missing extra skips its cancel.
        if (callId != null) {
            NotificationManagerCompat.from(context).cancel(callId.hashCode());
        }
        if (convId != null) {
            NotificationManagerCompat.from(context).cancel(("call_" + convId).hashCode());
            CTCallActivity.closeIfMatching(convId);
        }
    }
}
