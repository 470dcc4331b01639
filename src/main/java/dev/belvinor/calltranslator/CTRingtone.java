/*
 * Holds at most one MediaPlayer, which loops the app's raw ringtone resource with ringtone audio
 * attributes. start replaces any existing player and stop halts and releases it. All three methods
 * lock the class, so a start racing a stop cannot leak a player or release it twice. The messaging
 * service starts it for an incoming call and stops it when the call is cancelled or declined.
 */
package dev.belvinor.calltranslator;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Singleton MediaPlayer for incoming call ringtone.
 * Public static methods are synchronized to prevent race conditions
 * when called from multiple threads.
 */
public class CTRingtone {
    /**
     * Non-null exactly from start until stop; isPlaying reports this rather than asking the player
     * itself.
     */
    private static MediaPlayer sPlayer;

    public static synchronized void start(Context c) {
        CTLogger.log("RINGTONE", "CTRingtone.start() — sPlayer=" + (sPlayer != null ? "non-null" : "null"));
        if (sPlayer != null) {
            CTLogger.log("RINGTONE", "WARNING: already playing — stopping old one");
            // Calling stop while holding the lock works because synchronized is reentrant; the old
            // player is released before a new one is created.
            stop();
        }
        try {
            Uri uri = Uri.parse("android.resource://" + c.getPackageName() + "/raw/ringtone");
            sPlayer = new MediaPlayer();
            sPlayer.setDataSource(c, uri);
            sPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            sPlayer.setLooping(true);
            // Synchronous prepare is used because the data source is a local resource.
            sPlayer.prepare();
            sPlayer.start();
            CTLogger.log("RINGTONE", "started looping — hashCode=" + sPlayer.hashCode());
        } catch (Exception e) {
            CTLogger.log("RINGTONE_ERR", "start failed: " + e.getMessage());
        }
    }

    public static synchronized void stop() {
        CTLogger.log("RINGTONE", "CTRingtone.stop() — sPlayer=" + (sPlayer != null ? "non-null hashCode=" + sPlayer.hashCode() : "null"));
        if (sPlayer != null) {
            try { sPlayer.stop(); } catch (Exception e) { CTLogger.log("RINGTONE", "stop() exception: " + e.getMessage()); }
            // release runs even if stop threw, and setting sPlayer to null afterwards lets a later
            // start create a new player.
            sPlayer.release();
            sPlayer = null;
            CTLogger.log("RINGTONE", "stopped + released + nulled");
        }
    }

    public static synchronized boolean isPlaying() { return sPlayer != null; }
}
