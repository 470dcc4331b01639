/*
 * Handles the accept action for an incoming call. It stops the ringtone, cancels the call
 * notifications and tells IncomingCallController the call was accepted. It then opens a screen
 * chosen by whether the device is locked.
 */
package dev.belvinor.calltranslator;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import app.calnovo.incomingcallkit.IncomingCallController;

public class CTAcceptReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("call_id");
        String convId = intent.getStringExtra("conversation_id");

        CTLogger.log("ACCEPT_RECV", "onReceive callId=" + callId + " convId=" + convId);

        CTRingtone.stop();

        // Notifications keyed by the hash of the call id or of "call_" plus the conversation id
        // are cancelled; a missing extra skips its cancel.
        if (callId != null) {
            NotificationManagerCompat.from(context).cancel(callId.hashCode());
        }
        if (convId != null) {
            NotificationManagerCompat.from(context).cancel(("call_" + convId).hashCode());
        }

        // Without a call id the controller is not told, but a screen still opens below.
        if (callId != null) {
            IncomingCallController.acceptCall(context, callId, false);
        }

        // When locked, CTCallActivity starts with auto_accept; otherwise MainActivity gets
        // accept_video and is reused through CLEAR_TOP and SINGLE_TOP. NEW_TASK is needed because
        // a receiver context is not an activity.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardLocked()) {
            CTLogger.log("ACCEPT_RECV", "Keyguard LOCKED → CTCallActivity auto_accept for conv=" + convId);
            Intent i = new Intent(context, CTCallActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("conversation_id", convId);
            i.putExtra("auto_accept", true);
            context.startActivity(i);
        } else {
            CTLogger.log("ACCEPT_RECV", "Keyguard UNLOCKED → MainActivity accept_video for conv=" + convId);
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("conversation_id", convId);
            i.putExtra("accept_video", true);
            context.startActivity(i);
        }
    }
}
