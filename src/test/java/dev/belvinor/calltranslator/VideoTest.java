/*
 * Tests CTVideoUploader against a local HTTP server and CTVideoTranscoder against Robolectric's
 * media extractor and codecs. upload collects the uploader's callback into an Outcome, and the
 * tests read it as soon as upload returns. The uploader tests check the multipart request,
 * progress reports and an HTTP error. The transcoder tests check a source without video and one
 * whose audio decoder fails partway.
 */
package dev.belvinor.calltranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static final class Outcome {
        boolean ok;
        String body;
        String error;
    }

    private static Outcome upload(String baseUrl, File video, List<Integer> progress) {
        Outcome outcome = new Outcome();
        // The conversation "42" and token "jwt-1" are fixed. Every progress percentage reported is
        // appended to the caller's list.
        CTVideoUploader.upload(baseUrl, "42", "jwt-1", video, progress::add, (ok, body, error) -> {
            outcome.ok = ok;
            outcome.body = body;
            outcome.error = error;
        });
        return outcome;
    }

    @Test
    public void uploaderPostsTheFileAsMultipart() throws Exception {
        File video = new File(app.getCacheDir(), "clip.mp4");
        byte[] bytes = new byte[200_000];
        // The 200,000 bytes cycle 'a' to 'z'. ISO-8859-1 maps each byte to one character, so the
        // body can be searched for the file byte for byte.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) ('a' + i % 26);
        Files.write(video.toPath(), bytes);
        List<Integer> progress = new ArrayList<>();
        try (LocalServer server = new LocalServer(200, "{\"id\":7}".getBytes())) {
            Outcome outcome = upload(server.url(""), video, progress);
            assertTrue(outcome.ok);
            assertEquals("{\"id\":7}", outcome.body);
            assertNull(outcome.error);
            // The path must carry conversation 42, and the token must be sent as a Bearer
            // Authorization header.
            assertEquals("/api/conversations/42/video", server.requests.get(0).getRequestURI().getPath());
            assertEquals("Bearer jwt-1", server.requests.get(0).getRequestHeaders().getFirst("Authorization"));
            String body = new String(server.bodies.get(0), StandardCharsets.ISO_8859_1);
            // The part named file must carry filename video.mp4 and type video/mp4, then the exact
            // file bytes, then CRLF and the next boundary.
            assertTrue(body.contains("name=\"file\"; filename=\"video.mp4\"\r\nContent-Type: video/mp4\r\n\r\n"
                    + new String(bytes, StandardCharsets.ISO_8859_1) + "\r\n--"));
        }
        // The first progress value reported must be 32 and the last 100.
        assertEquals(Integer.valueOf(32), progress.get(0));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        // On an HTTP 500, ok is false, the error names the status and the body is still handed
        // back.
        try (LocalServer server = new LocalServer(500, "boom".getBytes())) {
            Outcome outcome = upload(server.url(""), video, new ArrayList<>());
            assertFalse(outcome.ok);
            assertEquals("HTTP 500", outcome.error);
            assertEquals("boom", outcome.body);
        }
    }

    @Test
    public void transcoderFailsWithoutAVideoTrack() {
        // The source holds only an audio track, so the transcoder must report no-video-track and
        // leave no output file.
        Uri source = Uri.parse("content://media/external/audio/1");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, source),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[64]);
        File out = new File(app.getCacheDir(), "out.mp4");
        CTVideoTranscoder.Result result = CTVideoTranscoder.transcode(app, source, out, pct -> { }, new AtomicBoolean());
        assertFalse(result.ok);
        assertEquals("no-video-track", result.error);
        assertFalse(out.exists());
    }

    @Test
    @Config(shadows = SurfaceCodecs.class)
    public void transcoderKeepsEveryVideoFrameWhenAudioDiesBeforeItsFormat() throws Exception {
        Uri source = Uri.parse("content://media/external/video/2");
        byte[] frames = new byte[1200];
        // Bytes 0 to 399 are 'A', 400 to 799 'B' and 800 to 1199 'C' (i / 400 gives 0, 1 and 2),
        // which makes three frames matching the 400-byte codec buffers.
        for (int i = 0; i < frames.length; i++) frames[i] = (byte) ('A' + i / 400);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, 100_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, source), video, frames);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, source),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[2048]);
        // Pass-through codecs leave frame bytes unchanged, so the output can be compared with the
        // input bytes directly.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(400, 400, copy));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(400, 400, copy));
        AtomicInteger audioInputs = new AtomicInteger();
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            // The 2048 audio bytes give four 512-byte inputs, and the third throws, so audio fails
            // after only two inputs.
            if (audioInputs.incrementAndGet() > 2) throw new IllegalStateException("audio decoder died");
            out.put(in);
        }));
        File out = new File(app.getCacheDir(), "video-only.mp4");
        CTVideoTranscoder.Result result = CTVideoTranscoder.transcode(app, source, out, pct -> { }, new AtomicBoolean());
        // result.error serves as the failure message. The output must hold exactly the three
        // frames in order, so it has no audio bytes.
        assertTrue(result.error, result.ok);
        assertTrue(Arrays.equals(frames, Files.readAllBytes(out.toPath())));
    }
}
