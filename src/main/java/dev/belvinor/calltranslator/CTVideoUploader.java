/*
 * Uploads one video file as a single multipart/form-data part named "file" to the conversation
 * video endpoint, with a bearer token for authentication. upload blocks the calling thread and
 * streams the file in a fixed-length request whose size is worked out in advance from header, file
 * and footer. It reports whole-percent progress and finishes by calling onResult with the success
 * flag, the response body and an error message.
 */
package dev.belvinor.calltranslator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Multipart upload of a video file to /api/conversations/{id}/video
 * via HttpURLConnection.
 *
 * Streams from disk, never loads the whole file into memory.
 */
public class CTVideoUploader {

    /**
     * Receives percentages from 0 to 100, and is called only when the value changes.
     */
    public interface ProgressCallback { void run(int percent); }
    /**
     * ok is true only for 2xx replies; responseBody is null when an exception occurred, and errMsg
     * is null on success.
     */
    public interface ResultCallback { void run(boolean ok, String responseBody, String errMsg); }

    private static final int CONNECT_TIMEOUT = 20000;
    /**
     * The long read timeout gives the server time to process a large upload before it replies.
     */
    private static final int READ_TIMEOUT    = 120000;

    public static void upload(
            String baseUrl, String conversationId, String token, File videoFile,
            ProgressCallback onProgress, ResultCallback onResult
    ) {
        HttpURLConnection conn = null;
        try {
            // The boundary must not occur inside the body; the time-based hex suffix makes that
            // unlikely.
            String boundary = "----ctNative" + Long.toHexString(System.currentTimeMillis());
            URL url = new URL(baseUrl + "/api/conversations/" + conversationId + "/video");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("X-App-Version", "0.4.157");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            byte[] headerPart = (
                "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"video.mp4\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n"
            ).getBytes("UTF-8");
            byte[] footerPart = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

            // Must equal the bytes actually written: fixed-length mode throws when more is
            // written, and a shortfall fails when the stream closes, so the file must not change
            // size during the upload.
            long totalBody = headerPart.length + videoFile.length() + footerPart.length;
            // Fixed-length streaming sends bytes as they are written instead of buffering the
            // whole body to work out Content-Length.
            conn.setFixedLengthStreamingMode(totalBody);

            try (OutputStream out = conn.getOutputStream()) {
                out.write(headerPart);
                try (FileInputStream in = new FileInputStream(videoFile)) {
                    byte[] buf = new byte[65536];
                    long written = 0;
                    long total = videoFile.length();
                    int n;
                    int lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        written += n;
                        // An empty file reports no progress at all, since total is 0.
                        if (onProgress != null && total > 0) {
                            // For example, a 200000-byte file after the first 64 KiB chunk gives
                            // 65536*100/200000 = 32; the long multiply avoids int overflow for
                            // files over about 21 MB.
                            int pct = (int)((written * 100L) / total);
                            if (pct != lastPct) {
                                onProgress.run(pct);
                                lastPct = pct;
                            }
                        }
                    }
                }
                out.write(footerPart);
                out.flush();
            }

            int code = conn.getResponseCode();
            // Success replies are read from the input stream and errors from the error stream,
            // which may be null and then gives an empty body.
            String body = readAll(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code >= 200 && code < 300) {
                onResult.run(true, body, null);
            } else {
                onResult.run(false, body, "HTTP " + code);
            }
        } catch (Exception e) {
            // Any failure (URL, connection or I/O) reports ok=false with a null body and the
            // exception's class name and message.
            onResult.run(false, null, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the stream is not closed here.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), "UTF-8");
    }
}
