/*
 * Full-screen incoming-call screen, shown over the lock screen. It shows the caller's name, the
 * accept and decline labels and the caller's avatar, loaded off the main thread. Accept and decline
 * stop the ringtone, cancel the call notification and hand the call to MainActivity (accept_video
 * or decline); auto_accept accepts at once. closeIfMatching lets the messaging service and
 * CTDeclineReceiver close the screen when the call ends elsewhere.
 */
package dev.belvinor.calltranslator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CTCallActivity extends Activity {

    /** The screen now showing, or null; read and written on the main thread only. */
    private static CTCallActivity current;
    private String convId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.ct_call_screen);
        current = this;
        findViewById(R.id.accept).setOnClickListener(v -> answer(true));
        findViewById(R.id.decline).setOnClickListener(v -> answer(false));
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Finishes the screen if it shows this conversation; otherwise does nothing. */
    public static void closeIfMatching(String conversationId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            CTCallActivity a = current;
            if (a != null && conversationId != null && conversationId.equals(a.convId)) {
                CTLogger.log("CALL_SCREEN", "closing for conv=" + conversationId);
                a.finish();
            }
        });
    }

    private void show(Intent intent) {
        convId = intent.getStringExtra("conversation_id");
        CTLogger.log("CALL_SCREEN", "show conv=" + convId + " auto_accept=" + intent.getBooleanExtra("auto_accept", false));
        if (intent.getBooleanExtra("auto_accept", false)) {
            answer(true);
            return;
        }
        String name = intent.getStringExtra("caller_name");
        String accept = intent.getStringExtra("btn_accept");
        String decline = intent.getStringExtra("btn_decline");
        ((TextView) findViewById(R.id.caller_name)).setText(name != null ? name : getString(R.string.notif_incoming_call));
        ((TextView) findViewById(R.id.accept_label)).setText(accept != null ? accept : getString(R.string.notif_accept));
        ((TextView) findViewById(R.id.decline_label)).setText(decline != null ? decline : getString(R.string.notif_decline));
        String avatarUrl = intent.getStringExtra("avatar_url");
        if (avatarUrl != null) loadAvatar(avatarUrl);
    }

    /** A failed load is only logged, and the placeholder stays. */
    private void loadAvatar(String avatarUrl) {
        ImageView avatar = findViewById(R.id.avatar);
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(avatarUrl).openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                try (InputStream in = c.getInputStream()) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) runOnUiThread(() -> avatar.setImageBitmap(b));
                }
            } catch (Exception e) {
                CTLogger.log("CALL_SCREEN", "avatar load failed: " + e.getMessage());
            }
        }, "ct-call-avatar").start();
    }

    /** Hands the call to MainActivity as CTAcceptReceiver does, then closes this screen. */
    private void answer(boolean accept) {
        CTLogger.log("CALL_SCREEN", (accept ? "accept" : "decline") + " conv=" + convId);
        CTRingtone.stop();
        if (convId != null) NotificationManagerCompat.from(this).cancel(("call_" + convId).hashCode());
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("conversation_id", convId);
        i.putExtra(accept ? "accept_video" : "decline", true);
        startActivity(i);
        finish();
    }
}
