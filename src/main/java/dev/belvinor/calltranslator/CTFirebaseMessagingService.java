/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications and side
 * effects, choosing a path by the data field "type". An incoming-call push posts a call-category
 * notification with accept, decline and swipe actions and starts the looping ringtone in
 * CTRingtone. A cancel or decline push removes that notification, stops the ringtone and closes
 * CTCallActivity; both paths build the notification id from "call_" plus the conversation id.
 * Every other push is forwarded to the Capacitor push plugin, reported to the server as delivered,
 * and, when MainActivity is not visible, stacked into a per-conversation message notification kept
 * in the static map msgs. New tokens are posted to the backend on a background thread using the
 * WebView session cookie.
 */
package dev.belvinor.calltranslator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CTFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel id for call notifications; createChannels creates it with no sound, so on Android 8+
     * call audio comes from CTRingtone rather than from the channel.
     */
    private static final String CALL_CHANNEL = "ct_calls_v6";
    /**
     * Channel id for chat message notifications, created with high importance and a short
     * vibration pattern.
     */
    private static final String MESSAGE_CHANNEL = "ct_messages";
    /**
     * Upper bound on bodies kept per conversation in msgs; showMsg drops the oldest once an add
     * goes past it.
     */
    private static final int MAX_MSG = 10;
    /**
     * Static, so stacked message bodies outlive a single service instance and last as long as the
     * process does; keyed by conversation id, using concurrent collections so showMsg and the
     * reset methods can touch it from different threads.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<String>> msgs = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        CTLogger.log("FCM_CREATE", "Service created");
    }

    @Override
    public void onMessageReceived(RemoteMessage m) {
        super.onMessageReceived(m);
        Map<String, String> d = m.getData();
        // A missing or unknown type, including null, falls through to the chat-message branch.
        String t = d.get("type");
        CTLogger.log("FCM_RECV", "type=" + t + " keys=" + d.keySet());
        if ("video_ring".equals(t)) {
            // The full-screen call is shown only when the app is not in the foreground at OS level
            boolean osForeground = isAppInForeground();
            CTLogger.log("CALL", "IS_FOREGROUND=" + MainActivity.IS_FOREGROUND + " ActivityManager.fg=" + osForeground);
            if (!osForeground) {
                showCall(d);
                CTLogger.log("CALL", "background — full-screen + MediaPlayer ringtone");
            } else {
                // App is in foreground — the JS side shows the banner.
                CTLogger.log("CALL", "foreground — JS banner handles it");
            }
        } else if ("call_declined".equals(t) || "call_cancel".equals(t)) {
            // Other party declined/cancelled the call → close CTCallActivity
            // + stop ringtone.
            String cid = d.get("conversation_id");
            // Without a conversation id the notification id cannot be rebuilt, so the push is
            // ignored.
            if (cid != null) {
                // Uses the same formula as showCall's rid, so this removes exactly the
                // notification posted for that conversation; for example, cid "42" cancels id
                // "call_42".hashCode().
                NotificationManagerCompat.from(this).cancel(("call_" + cid).hashCode());
                // CTRingtone.stop does nothing when no player is held, so this also works when the
                // ring was never shown natively because the app was in the foreground.
                CTRingtone.stop();
                CTCallActivity.closeIfMatching(cid);
                CTLogger.log("CALL_END", "Call ended by other party (" + t + "), cancelled notif for " + cid);
            }
        } else {
            // Forward all other messages to the Capacitor bridge
            if (com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin.getPushNotificationsInstance() != null) {
                // The push is only forwarded when the plugin has a live instance; with none, the
                // web layer does not get this push from here.
                com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin.sendRemoteMessage(m);
            }

            // Mark conversation as delivered
            String deliveredCid = d.get("conversation_id");
            // Empty ids are skipped as well, since they would produce a
            // /api/conversations//mark-delivered path.
            if (deliveredCid != null && !deliveredCid.isEmpty()) {
                markDelivered(deliveredCid);
            }

            // System notification only when the activity is not visible
            if (!MainActivity.IS_FOREGROUND) {
                showMsg(d);
            } else {
                CTLogger.log("MSG_FG", "app in foreground, skipping system notification");
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin.onNewToken(token);
        // Only the first 20 characters are logged, so the full token is not written to the log.
        CTLogger.log("FCM_TOKEN", "new token: " + token.substring(0, 20) + "...");
        registerTokenToServer(token);
    }

    /** Post FCM token to backend */
    public static void registerTokenStatic(String token) {
        // Android does not allow network I/O on the main thread, so the POST runs on a new thread
        // and the method returns at once; callers get no result, and failures are only logged.
        new Thread(() -> {
            try {
                // Sends the WebView's cookies for the backend host, so the request carries the
                // signed-in web session; with no cookie it is sent without one.
                String cookie = android.webkit.CookieManager.getInstance().getCookie("https://app.example");
                URL url = new URL("https://app.example/api/fcm/register");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // The body carries the token plus a fixed device_info marker for the native
                // client.
                String body = "{\"token\":\"" + token + "\",\"device_info\":\"Android-native\"}";
                conn.getOutputStream().write(body.getBytes("UTF-8"));
                // Reading the response code is what sends the request and waits for the reply; the
                // response body is never read.
                int status = conn.getResponseCode();
                CTLogger.log("FCM_TOKEN", "static register HTTP " + status);
                conn.disconnect();
            } catch (Exception e) {
                CTLogger.log("FCM_TOKEN_ERR", "static register failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Instance wrapper, so onNewToken goes through the same path as outside callers of
     * registerTokenStatic.
     */
    private void registerTokenToServer(String token) {
        registerTokenStatic(token);
    }

    /** Detect if app is in foreground at OS level (not just IS_FOREGROUND which tracks
     *  Activity visibility). */
    private boolean isAppInForeground() {
        android.app.ActivityManager am = (android.app.ActivityManager)
            getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Missing system data counts as background, which makes onMessageReceived post the native
        // call notification.
        if (am == null) return false;
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs =
            am.getRunningAppProcesses();
        if (procs == null) return false;
        String pkg = getApplicationContext().getPackageName();
        for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
            // Only the process named after the package counts, and only at IMPORTANCE_FOREGROUND;
            // a process that is merely visible or running a service returns false.
            if (p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && p.processName.equals(pkg)) return true;
        }
        return false;
    }

    private void showCall(Map<String, String> d) {
        Context c = getApplicationContext();
        // Missing keys fall back to localized strings or empty strings.
        String name = d.getOrDefault("title", getString(R.string.notif_incoming_call));
        String cid = d.getOrDefault("conversation_id", "");
        String sender = d.getOrDefault("sender_id", "");
        CTLogger.log("CALL", "cid=" + cid + " name=" + name);
        // Stops before any channel is created or the ringtone starts, since every id below is
        // derived from cid.
        if (cid.isEmpty()) { CTLogger.log("CALL_ERR", "missing conversation_id"); return; }

        // On Android 8+ the channel must exist before notify, or the notification is not shown.
        createChannels(c);
        String callId = "call_" + cid;
        // rid is both the notification id and the base request code; rid+1 to rid+3 keep the four
        // PendingIntents apart, because intents that differ only in extras would otherwise match
        // and be overwritten through FLAG_UPDATE_CURRENT.
        int rid = callId.hashCode();

        // ── Intent that opens CTCallActivity ──────────────────────────────
        {
            Intent screen = new Intent(c, CTCallActivity.class);
            screen.putExtra("conversation_id", cid);
            screen.putExtra("caller_name", name);
            screen.putExtra("btn_accept", d.getOrDefault("btn_accept", getString(R.string.notif_accept)));
            screen.putExtra("btn_decline", d.getOrDefault("btn_decline", getString(R.string.notif_decline)));
            // The avatar URL is only added when a sender id is known; the activity gets the URL,
            // not the bitmap loaded below.
            if (!sender.isEmpty())
                screen.putExtra("avatar_url", "https://app.example/api/profile/photo/"+sender+"?size=profile");
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // with SINGLE_TOP reuses an existing CTCallActivity instead of stacking a second one.
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This intent becomes the full-screen intent and the content intent opened when the
            // notification body is tapped; FLAG_IMMUTABLE is required for PendingIntents on Android 12+.
            PendingIntent fsi = PendingIntent.getActivity(c, rid, screen,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // Only logs whether the screen is on; it does not change which path is taken.
            CTLogger.log("CALL", "fullScreenIntent path — screen ON="+pm.isInteractive());

            // ── Build notification ─────────────────────────────────────────
            Intent accept = new Intent(c, CTCallActivity.class);
            accept.putExtra("call_id", callId); accept.putExtra("conversation_id", cid);
            // auto_accept marks the launch from the Accept action, while a tap on the body opens
            // the same activity without it.
            accept.putExtra("auto_accept", true); accept.putExtra("caller_name", name);
            accept.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent acceptPi = PendingIntent.getActivity(c, rid+1, accept,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // Decline is a broadcast, not an activity, so it reaches CTDeclineReceiver without
            // opening any screen; the swipe intent below carries the same extras and differs only
            // by request code.
            Intent decline = new Intent(c, CTDeclineReceiver.class);
            decline.putExtra("call_id", callId); decline.putExtra("conversation_id", cid);
            PendingIntent declinePi = PendingIntent.getBroadcast(c, rid+2, decline,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // deleteIntent fires when the user swipes the notification away;
            // it is also routed to CTDeclineReceiver.
            Intent swipe = new Intent(c, CTDeclineReceiver.class);
            swipe.putExtra("call_id", callId); swipe.putExtra("conversation_id", cid);
            PendingIntent swipePi = PendingIntent.getBroadcast(c, rid+3, swipe,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            // PRIORITY_MAX and CATEGORY_CALL set the importance on devices before Android 8, where
            // channels do not apply; setAutoCancel(false) keeps the notification after a tap, so
            // it is removed by the cancel branch, decline or swipe.
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CALL_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("📞 "+name).setContentText(d.getOrDefault("btn_body", getString(R.string.notif_incoming_video_call)))
                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(fsi) // tap body → open call screen
                .setFullScreenIntent(fsi, true)
                .addAction(android.R.drawable.sym_action_call, d.getOrDefault("btn_accept", getString(R.string.notif_accept)), acceptPi)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, d.getOrDefault("btn_decline", getString(R.string.notif_decline)), declinePi)
                .setDeleteIntent(swipePi) // swipe → CTDeclineReceiver
                .setOngoing(false).setAutoCancel(false);
            // From Android 8 the channel controls sound, and CALL_CHANNEL has none; older versions
            // take the sound from the notification itself.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                b.setSound(Uri.parse("android.resource://"+c.getPackageName()+"/raw/ringtone"));
            // The avatar download blocks for up to about 4 seconds of timeouts before the
            // notification is posted, so a slow server delays the ring.
            Bitmap av = loadAvatar(sender); if (av != null) b.setLargeIcon(av);
            try {
                // Any exception is logged and not rethrown, so the ringtone below still starts
                // even if posting fails.
                NotificationManagerCompat.from(c).notify(rid, b.build());
                CTLogger.log("CALL_OK", "notification posted id=" + rid);
            } catch (Exception e) {
                CTLogger.log("CALL_FAIL", "notify exception", e);
            }
            // Start looping ringtone via MediaPlayer
            CTRingtone.start(c);
            return;
        }

    }

    private void showMsg(Map<String, String> d) {
        Context c = getApplicationContext();
        // The conversation id defaults to "default", so pushes without one share a single stack
        // and notification.
        String name = d.getOrDefault("title", getString(R.string.notif_channel_messages));
        String body = d.getOrDefault("body", "");
        String cid = d.getOrDefault("conversation_id", "default");
        String sender = d.getOrDefault("sender_id", "");
        createChannels(c);
        // Stack messages per conversation (max 10)
        CopyOnWriteArrayList<String> stack = msgs.computeIfAbsent(cid, k -> new CopyOnWriteArrayList<>());
        // Adding and then trimming keeps at most MAX_MSG bodies: the 11th message evicts the
        // first, leaving 10.
        stack.add(body); if (stack.size() > MAX_MSG) stack.remove(0);
        int count = stack.size();
        // Title shows sender + count
        String title = "💬 " + name;
        // With three stacked bodies the title becomes "💬 " + name + " (3)"; a single message shows
        // no count.
        if (count > 1) title += " (" + count + ")";
        // Body shows ALL messages stacked (one per line)
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stack.size(); i++) {
            if (i > 0) sb.append("\n");
            String t = stack.get(i);
            // Truncate long messages so they don't explode the notification
            if (t.length() > 80) t = t.substring(0, 77) + "…";
            sb.append(t);
        }
        String content = sb.toString();
        Intent i = new Intent(c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("conversation_id", cid);
        // Request code and notification id both come from cid.hashCode(), so each conversation has
        // one notification that is replaced in place as messages stack up.
        PendingIntent pi = PendingIntent.getActivity(c, cid.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // BigTextStyle shows every stacked line when expanded; setOnlyAlertOnce(count > 1) keeps
        // updates to a notification that is still showing silent after the first.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, MESSAGE_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title).setContentText(content)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(count > 1);
        Bitmap av = loadAvatar(sender); if(av!=null)b.setLargeIcon(av);
        NotificationManagerCompat.from(c).notify(cid.hashCode(),b.build());
        CTLogger.log("MSG", "posted msg for " + cid);
    }

    /**
     * Fetches the sender's profile photo on the calling thread, with 2-second connect and read
     * timeouts; returns null on a non-200 reply, on any exception, or when the bytes don't decode,
     * and callers then skip the large icon.
     */
    private Bitmap loadAvatar(String u) {
        try{
            HttpURLConnection c=(HttpURLConnection)new URL("https://app.example/api/profile/photo/"+u+"?size=profile").openConnection();
            c.setConnectTimeout(2000);c.setReadTimeout(2000);
            if(c.getResponseCode()==200){try(InputStream in=c.getInputStream()){return BitmapFactory.decodeStream(in);}}
            c.disconnect();
        }catch(Exception e){CTLogger.log("AVA_ERR","load failed: "+e.getMessage());}
        return null;
    }

    /**
     * Clears the stacked bodies of one conversation, so its next notification starts again at a
     * count of 1; resetAll drops every conversation.
     */
    public static void resetConversation(String c){msgs.remove(c);}
    public static void resetAll(){msgs.clear();}

    /** Call /api/conversations/{id}/mark-delivered */
    private void markDelivered(String cid) {
        // A POST with no body on its own thread; the caller does not wait, and the outcome is only
        // logged.
        new Thread(() -> {
            try {
                String cookie = android.webkit.CookieManager.getInstance().getCookie("https://app.example");
                URL url = new URL("https://app.example/api/conversations/" + cid + "/mark-delivered");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
                c.setConnectTimeout(3000); c.setReadTimeout(3000);
                // getResponseCode sends the request; the response itself is ignored.
                c.getResponseCode();
                c.disconnect();
                CTLogger.log("DLV", "mark-delivered sent for " + cid);
            } catch(Exception e) {
                CTLogger.log("DLV_ERR", "mark-delivered failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Runs before every call or message notification; below Android 8 it does nothing, since
     * channels don't exist there.
     */
    private void createChannels(Context c){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationManager m=c.getSystemService(NotificationManager.class);
            if(m==null)return;
            // Remove call channels of earlier versions
            m.deleteNotificationChannel("ct_calls");
            m.deleteNotificationChannel("ct_calls_v2");
            m.deleteNotificationChannel("ct_calls_v3");
            m.deleteNotificationChannel("ct_calls_v4");
            m.deleteNotificationChannel("ct_calls_v5");
            // Created only if absent: Android ignores later changes to importance, sound or
            // vibration of an existing channel, so these settings apply only at first creation.
            if(m.getNotificationChannel(MESSAGE_CHANNEL)==null){NotificationChannel ch=new NotificationChannel(MESSAGE_CHANNEL,c.getString(R.string.notif_channel_messages),NotificationManager.IMPORTANCE_HIGH);ch.setDescription(c.getString(R.string.notif_channel_messages_desc));ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);ch.enableVibration(true);ch.setVibrationPattern(new long[]{0,400,200,400});m.createNotificationChannel(ch);}
            if(m.getNotificationChannel(CALL_CHANNEL)==null){
                NotificationChannel ch=new NotificationChannel(CALL_CHANNEL,c.getString(R.string.notif_channel_calls),NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription(c.getString(R.string.notif_channel_calls_desc));
                ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                ch.enableVibration(true);ch.setVibrationPattern(new long[]{0,1000,500,1000});
                // With no channel sound, call audio on Android 8+ comes only from CTRingtone,
                // which loops until stopped.
                ch.setSound(null, null);
                m.createNotificationChannel(ch);
                CTLogger.log("CHAN","created ct_calls_v6 (silent channel, ringtone in CTCallActivity)");
            }
        }
    }
}
