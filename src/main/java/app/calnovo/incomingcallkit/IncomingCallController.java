/*
 * Entry point of the incoming-call kit: acceptCall dismisses the kit's notification for a call,
 * keyed by the hash of the call id, and, when asked, opens the app's launch activity.
 */
package app.calnovo.incomingcallkit;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class IncomingCallController {

    public static void acceptCall(Context context, String callId, boolean launchApp) {
        NotificationManagerCompat.from(context).cancel(callId.hashCode());
        if (launchApp) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
