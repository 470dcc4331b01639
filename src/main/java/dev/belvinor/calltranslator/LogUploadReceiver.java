/*
 * When its broadcast arrives, shows a toast, then collects recent logcat lines on AsyncTask's
 * shared background executor and POSTs them as a URL-encoded form to the log-upload endpoint. The
 * result is shown in a second toast posted back to the main looper, since toasts need a thread
 * with a looper.
 */
package dev.belvinor.calltranslator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Receiver that uploads recent logcat output to the server.
 */
public class LogUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Envoi des logs en cours...", Toast.LENGTH_SHORT).show();

        // onReceive returns at once while collection and upload continue on the executor.
        AsyncTask.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // Collect this process's recent logs
                Process p = Runtime.getRuntime().exec("logcat -d -t 200 --pid=" + android.os.Process.myPid());
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder log = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append("\n");
                }
                reader.close();

                // Fall back to a filtered logcat when nothing was found for this pid
                String logStr;
                // The second command runs only when the first produced no output at all.
                if (log.length() == 0) {
                    p = Runtime.getRuntime().exec(new String[]{"sh", "-c", "logcat -d -t 300 | grep -E 'CT_|Firebase|Call'"});
                    reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    StringBuilder filtered = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        filtered.append(line).append("\n");
                    }
                    reader.close();
                    logStr = filtered.toString();
                } else {
                    logStr = log.toString();
                }

                // Upload
                String deviceId = UUID.randomUUID().toString();
                // URLEncoder makes the whole form ASCII, so the character count equals the byte
                // count given as Content-Length, and writeBytes, which writes one byte per char,
                // sends it unchanged.
                String params = "device=" + deviceId.substring(0, 8) + "&log=" + URLEncoder.encode(logStr, "UTF-8");
                URL url = new URL("https://app.example/api/log-upload");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(params.getBytes().length));
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(params);
                wr.flush();
                wr.close();

                int code = conn.getResponseCode();
                boolean success = code >= 200 && code < 300;
                // The toast reports only the HTTP status; the response body is never read.
                new Handler(context.getMainLooper()).post(() ->
                    Toast.makeText(context, success ? "Logs envoyés ✅" : "Erreur envoi: HTTP " + code, Toast.LENGTH_LONG).show()
                );
                conn.disconnect();
            } catch (Exception e) {
                if (conn != null) conn.disconnect();
                // Any failure, from running logcat to the network call, ends in an error toast
                // with the exception message.
                new Handler(context.getMainLooper()).post(() ->
                    Toast.makeText(context, "Erreur: " + e.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        });
    }
}
