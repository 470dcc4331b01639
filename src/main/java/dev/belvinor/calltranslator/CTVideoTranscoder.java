/*
 * Converts a video referenced by a content Uri into an H.264 MP4 file, running entirely on the
 * caller's thread in one polling loop that feeds and drains every codec in turn. Two extractors
 * read the same source independently: one drives the video decoder, whose frames render into the
 * encoder's input surface, and one supplies audio that is either copied as-is or decoded to PCM,
 * buffered, and re-encoded. The muxer can only start once each output track's format is known, so
 * every write path checks a shared muxerStarted flag first. The loop ends on success,
 * cancellation, a time limit or any exception, and the finally block releases every codec,
 * extractor and the muxer.
 */
package dev.belvinor.calltranslator;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * In-process video normalizer built on MediaExtractor, MediaCodec and MediaMuxer.
 *
 * Produces an H.264 MP4, downscaled to fit 1920x1080 when the source is larger.
 *
 * Pipeline:
 *
 *   MediaExtractor
 *     │
 *     ├── video track → MediaCodec decoder
 *     │                    │
 *     │                    └── Surface (the encoder's inputSurface)
 *     │                              │
 *     │                    MediaCodec H.264 encoder (system default first, then a
 *     │                      {@link MediaCodecList} scan — see {@link #createCodec})
 *     │                              │
 *     │                              └── video track of MediaMuxer
 *     │
 *     └── audio track → AAC: copied straight to the muxer
 *                       other: MediaCodec decoder (PCM out)
 *                                │
 *                                └── MediaCodec encoder (AAC out)
 *                                          │
 *                                          └── audio track of MediaMuxer
 *
 * If the audio path cannot be set up, dies or stalls, the output is written video-only.
 */
public class CTVideoTranscoder {

    /**
     * Called on the transcoding thread with values from 0 to 99; this class never reports 100, so
     * completion must be read from the returned Result.
     */
    public interface ProgressCallback { void run(int percent); }

    /**
     * Outcome of one transcode call. On success ok is true, file is the output, durationUs is the
     * source track duration (0 if unknown) and width/height are the encoded dimensions. On failure
     * file is null, error holds a short reason code, and only ms and inputBytes are filled in.
     */
    public static class Result {
        public final boolean ok;
        public final File file;
        public final String error;
        /**
         * Wall-clock milliseconds from the start of transcode to the moment this result was built.
         */
        public final long ms;
        public final long durationUs;
        public final int width;
        public final int height;
        /**
         * Size reported by the content resolver, or 0 when the provider gives none.
         */
        public final long inputBytes;
        public final long outputBytes;

        // Package-private: results are only built inside this class.
        Result(boolean ok, File file, String error, long ms,
               long durationUs, int width, int height, long inputBytes, long outputBytes) {
            this.ok = ok; this.file = file; this.error = error; this.ms = ms;
            this.durationUs = durationUs; this.width = width; this.height = height;
            this.inputBytes = inputBytes; this.outputBytes = outputBytes;
        }
    }

    /**
     * Measured from t0 at the start of transcode, so time spent creating codecs also counts
     * against the limit; the loop returns "watchdog" once it is exceeded.
     */
    private static final long WATCHDOG_MS = 240_000L;       // 4 min hard limit
    /**
     * Maximum allowed video duration in microseconds. Longer videos are rejected before any
     * codec is created.
     */
    private static final long MAX_DURATION_US = 600L * 1_000_000L;  // 10 min
    /**
     * Timeout passed to {@link MediaCodec#dequeueInputBuffer(long)} /
     * {@link MediaCodec#dequeueOutputBuffer(MediaCodec.BufferInfo, long)} — 10 ms.
     */
    private static final long TIMEOUT_US = 10_000L;

    /**
     * Debug trace sink. Every trace line goes to CTLogger (tag NATIVE_VIDEO) and, when set,
     * also to this consumer.
     */
    public static volatile Consumer<String> traceSink;
    /**
     * Logs first, then forwards to the optional sink. The volatile sink is read once into a local
     * so a concurrent change cannot slip in between the null check and the call. Any exception the
     * sink throws is swallowed, so tracing can never abort a transcode.
     */
    private static void trace(String m) {
        CTLogger.log("NATIVE_VIDEO", m);
        Consumer<String> s = traceSink;
        if (s != null) { try { s.accept(m); } catch (Exception ignored) {} }
    }

    /**
     * Run the transcode synchronously on the calling thread.
     */
    public static Result transcode(Context ctx, Uri input, File outputFile,
                                    ProgressCallback progress,
                                    AtomicBoolean cancelled) {
        // Start time shared by every Result's ms value and by the watchdog check.
        long t0 = System.currentTimeMillis();

        // All native handles are declared before the try so the finally block can release
        // whichever ones were created before an early return or exception.
        MediaExtractor videoExt = null;
        MediaExtractor audioExt = null;
        MediaCodec videoDec = null;
        MediaCodec audioDec = null;
        MediaCodec videoEnc = null;
        MediaCodec audioEnc = null;
        MediaMuxer muxer = null;
        // Records whether muxer.start() ran; the finally block only calls stop after a start, and
        // the loop writes samples only while this is true.
        boolean muxerStarted = false;

        // Input size is informational only: a missing column, a null cursor or a failing query
        // leaves it at 0, and the transcode still proceeds.
        long inputBytes = 0;
        try {
            Cursor c = ctx.getContentResolver().query(input, null, null, null, null);
            if (c != null) {
                int idx = c.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0 && c.moveToFirst() && !c.isNull(idx))
                    inputBytes = c.getLong(idx);
                try { c.close(); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        try {
            videoExt = new MediaExtractor();
            // The video extractor has only the video track selected, so its samples arrive in
            // order with no audio interleaved.
            videoExt.setDataSource(ctx, input, null);
            int videoTrack = selectTrack(videoExt, "video/");
            // Early returns still pass through finally, which releases this extractor.
            if (videoTrack < 0) return fail("no-video-track", null, t0, inputBytes);
            videoExt.selectTrack(videoTrack);
            MediaFormat videoOrig = videoExt.getTrackFormat(videoTrack);

            // safeMime falls back to AVC only when the format cannot be read.
            String decMime = safeMime(videoExt, videoTrack);
            // A fresh format is built from the source width and height and then filled with every
            // other source key, so values such as codec-specific data reach the decoder while
            // rotation is left out.
            MediaFormat decFmt = MediaFormat.createVideoFormat(decMime,
                    videoOrig.getInteger(MediaFormat.KEY_WIDTH),
                    videoOrig.getInteger(MediaFormat.KEY_HEIGHT));
            copyKeys(videoOrig, decFmt);

            // A missing duration yields 0, which both skips the length check below and disables
            // progress reporting in the loop.
            long srcDur = decFmt.containsKey(MediaFormat.KEY_DURATION)
                    ? decFmt.getLong(MediaFormat.KEY_DURATION) : 0L;
            // Example: a 12-minute track is 720,000,000 µs, above the 600,000,000 µs limit, and is
            // rejected before any codec exists.
            if (srcDur > MAX_DURATION_US) {
                return fail("too-long", null, t0, inputBytes);
            }

            int srcW = decFmt.getInteger(MediaFormat.KEY_WIDTH);
            int srcH = decFmt.getInteger(MediaFormat.KEY_HEIGHT);
            // Rotation is read from the original track format because copyKeys left it out of
            // decFmt.
            int rot = 0;
            try {
                if (videoOrig.containsKey(MediaFormat.KEY_ROTATION))
                    rot = videoOrig.getInteger(MediaFormat.KEY_ROTATION);
            } catch (Exception ignored) {}

            int srcFps = 30;
            try {
                if (decFmt.containsKey(MediaFormat.KEY_FRAME_RATE))
                    srcFps = decFmt.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception ignored) {}
            // A frame rate that is missing, non-positive or above 120 falls back to 30, so the
            // encoder format always gets a usable value.
            if (srcFps <= 0 || srcFps > 120) srcFps = 30;

            trace("src: " + decMime + " " + srcW + "x" + srcH
                    + " rot=" + rot + " fps=" + srcFps + " dur=" + (srcDur / 1000) + "ms");

            // Output dims: preserve aspect ratio; if either side exceeds 1920, fit into
            // 1920x1080. Both sides are rounded down to even values.
            int outW = srcW, outH = srcH;
            // Example: 3840x2160 gives scale min(0.5, 0.5) = 0.5 and output 1920x1080; a 2000x3000
            // portrait source gives min(0.96, 0.36) = 0.36 and output 720x1080. A 1080x1920
            // portrait source is not scaled, because neither side exceeds 1920.
            if (outW > 1920 || outH > 1920) {
                double scale = Math.min(1920.0 / outW, 1080.0 / outH);
                outW = even(outW * scale);
                outH = even(outH * scale);
            } else {
                // Sources within the limit only lose an odd pixel, e.g. 1279x719 becomes 1278x718.
                outW = even(outW);
                outH = even(outH);
            }

            // --- Build encoder format ---
            MediaFormat encFmt = MediaFormat.createVideoFormat(
                    "video/avc", outW, outH);
            // The Surface color format is what allows createInputSurface below: the encoder takes
            // its frames from a Surface instead of from byte buffers.
            encFmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // The bit rate depends only on the output pixel count; the thresholds are in
            // pickBitrate.
            encFmt.setInteger(MediaFormat.KEY_BIT_RATE, pickBitrate(outW, outH));
            encFmt.setInteger(MediaFormat.KEY_FRAME_RATE, srcFps);
            // Requests a key frame every 2 seconds of video.
            encFmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            // Setting the mode is wrapped in a try, but the configure call below is where the
            // encoder actually accepts or rejects it.
            try {
                encFmt.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            } catch (Exception ignored) {}
            // createCodec only creates the codec; configuring it here is what lets a rejected
            // format be retried with another bitrate mode.
            videoEnc = createCodec(MediaFormat.MIMETYPE_VIDEO_AVC, /*encoder=*/true, encFmt);
            if (videoEnc == null)
                return fail("no-encoder", null, t0, inputBytes);
            try {
                videoEnc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                // Some HW encoders reject BITRATE_MODE_CBR — retry with VBR.
                CTLogger.log("NATIVE_VIDEO", "encoder configure failed, retry without CBR: " + e);
                encFmt.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                // This second attempt is not caught, so a second rejection ends the transcode
                // through the outer catch with an "exception:" reason.
                videoEnc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            Surface encInputSurface = videoEnc.createInputSurface();
            videoEnc.start();

            // --- Build decoder format and configure with the encoder surface ---
            // IMPORTANT: do NOT carry over KEY_ROTATION (it would rotate again); the
            // rotation is passed to the muxer as an orientation hint instead.
            decFmt.setInteger(MediaFormat.KEY_ROTATION, 0);

            // The decoder is created for the rotation-free format set just above, before it is
            // bound to the encoder surface.
            videoDec = createCodec(decMime, /*encoder=*/false, decFmt);
            if (videoDec == null)
                return fail("no-decoder", null, t0, inputBytes);
            // Decoder → encoder surface: decoded frames are rendered straight into the
            // encoder's input surface.
            videoDec.configure(decFmt, encInputSurface, null, 0);
            // From here on, each decoder output buffer released with render set to true is drawn
            // into the encoder surface, so frames pass between the two codecs without being copied
            // into Java memory.
            videoDec.start();
            trace("codecs started: enc " + outW + "x" + outH);

            // --- Audio path setup ---
            audioExt = new MediaExtractor();
            // A second extractor on the same input lets audio be read at its own pace, independent
            // of where the video extractor stands in the file.
            audioExt.setDataSource(ctx, input, null);
            int audioTrack = selectTrack(audioExt, "audio/");
            // hasAudio is cleared later if the re-encode pipeline cannot be built, and the output
            // is then video-only from the start.
            boolean hasAudio = audioTrack >= 0;

            MediaFormat audioSrcFmt = null;
            boolean audioPassthrough = false;           // AAC is copied without re-encoding
            if (hasAudio) {
                try {
                    audioSrcFmt = audioExt.getTrackFormat(audioTrack);
                    String amime = audioSrcFmt.getString(MediaFormat.KEY_MIME);
                    // Only AAC tracks are selected here; for any other format the track is
                    // selected in the re-encode setup below.
                    if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(amime)) {
                        audioExt.selectTrack(audioTrack);
                        audioPassthrough = true;
                    }
                } catch (Exception e) {
                    // If reading the format fails, passthrough stays off and the re-encode setup
                    // below tries again, where a second failure drops audio.
                    audioSrcFmt = null;
                    audioPassthrough = false;
                }
            }
            if (audioPassthrough) trace("audio: AAC passthrough (no re-encode)");

            // Runs when the track is not AAC or its format could not be read; the decoder and
            // encoder are started here so the loop can feed them right away.
            if (hasAudio && !audioPassthrough) {
                try {
                    audioExt.selectTrack(audioTrack);
                    audioSrcFmt = audioExt.getTrackFormat(audioTrack);
                    String amime = audioSrcFmt.getString(MediaFormat.KEY_MIME);
                    audioDec = MediaCodec.createDecoderByType(amime);
                    audioDec.configure(audioSrcFmt, null, null, 0);
                    audioDec.start();

                    // A missing sample rate or channel count defaults to 44100 Hz and 2 channels;
                    // the encoder format further replaces non-positive rates and channel counts
                    // outside 1 to 6.
                    int sampleRate = audioSrcFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                            ? audioSrcFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
                    int channels = audioSrcFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                            ? audioSrcFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;

                    // The AAC output keeps the source sample rate and channel count, so the
                    // decoder's PCM can go to the encoder without resampling or remixing.
                    MediaFormat audioEncFmt = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC,
                            sampleRate > 0 ? sampleRate : 44100,
                            (channels > 0 && channels <= 6) ? channels : 2);
                    // Fixed 96 kbps AAC-LC, whatever the source channel count.
                    audioEncFmt.setInteger(MediaFormat.KEY_BIT_RATE, 96_000);
                    audioEncFmt.setInteger(MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    // Unlike video, the audio codecs come straight from the by-type factories
                    // without the codec-list fallback; any failure here is caught below and drops
                    // audio.
                    audioEnc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    audioEnc.configure(audioEncFmt, null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                    audioEnc.start();
                } catch (Exception e) {
                    CTLogger.log("NATIVE_VIDEO",
                            "audio pipeline unavailable — video only: " + e);
                    // Releases any half-built codec and nulls both fields, so the finally block
                    // will not touch them again.
                    if (audioDec != null) {
                        try { audioDec.stop(); audioDec.release(); } catch (Exception ignored) {}
                    }
                    if (audioEnc != null) {
                        try { audioEnc.stop(); audioEnc.release(); } catch (Exception ignored) {}
                    }
                    audioDec = null;
                    audioEnc = null;
                    hasAudio = false;
                }
            }

            trace("audio track: " + (hasAudio ? "yes" : "none"));
            // --- Muxer ---
            muxer = new MediaMuxer(outputFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The source rotation is stored as container metadata instead of being applied to the
            // pixels, matching the zeroed decoder rotation.
            muxer.setOrientationHint(rot);

            int videoOutputTrack = -1;
            int audioOutputTrack = -1;

            // --- Pump ---
            MediaCodec.BufferInfo videoDecInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo videoEncInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioDecInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioEncInfo = new MediaCodec.BufferInfo();

            // With no audio, the audio side counts as finished from the start, so the loop can end
            // on video alone.
            boolean audioEncDone = !hasAudio;
            // PCM FIFO — accumulates raw PCM from the audio decoder before it is fed to the
            // AAC encoder in 1024-sample frames (initial 64 KB; max 8 MB).
            final class PcmFifo {
                /**
                 * Upper bound on buffered PCM; the array never grows past it, and append drops the
                 * buffered bytes instead.
                 */
                static final int MAX = 8 * 1024 * 1024; // 8 MB
                /**
                 * Holds buffered PCM from index 0 up to len; ptsUs is the timestamp of the first
                 * buffered byte.
                 */
                byte[] buf = new byte[64 * 1024];
                int len = 0;
                long ptsUs = 0;
                final int bytesPerSample;
                final int sampleRate;
                PcmFifo(int channels, int sampleRate) {
                    // bytesPerSample covers all channels at 2 bytes each: stereo gives 4, so a
                    // 1024-sample encoder frame is 4096 bytes.
                    this.bytesPerSample = Math.max(1, channels) * 2; // S16
                    this.sampleRate = Math.max(1, sampleRate);
                }
                void append(byte[] src, int off, int sz, long pts) {
                    // The timestamp is taken only when the FIFO is empty; later appends extend the
                    // run, and consume advances ptsUs from there.
                    if (len == 0) ptsUs = pts;
                    if (len + sz > buf.length && len + sz <= MAX) {
                        // Growth at least doubles the array: 60 KB held plus a 10 KB chunk in a 64
                        // KB array grows it to 128 KB.
                        buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + sz));
                    } else if (len + sz > MAX) {
                        // Overflow: drop everything buffered so far.
                        len = 0; ptsUs = pts;
                    }
                    System.arraycopy(src, off, buf, len, sz);
                    len += sz;
                }
                void consume(int n) {
                    // The remaining bytes are shifted to the front, so buf always starts at the
                    // oldest unconsumed sample.
                    len -= n;
                    System.arraycopy(buf, n, buf, 0, len);
                    // Example: consuming 4096 bytes of 48 kHz stereo is 1024 samples, advancing
                    // ptsUs by 1024 * 1,000,000 / 48000 = 21,333 µs (integer division).
                    ptsUs += (n / bytesPerSample) * 1_000_000L / sampleRate;
                }
            }
            // Built only for the re-encode path, with the same channel and rate defaults as the
            // encoder setup; in passthrough or video-only mode it stays null.
            PcmFifo srcFifo = (hasAudio && !audioPassthrough)
                    ? new PcmFifo(audioSrcFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                    ? audioSrcFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2,
                               audioSrcFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                                    ? audioSrcFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100)
                    : null;
            // Passthrough: one reusable buffer for the copied AAC samples.
            ByteBuffer ptBuf = audioPassthrough ? ByteBuffer.allocateDirect(512 * 1024) : null;
            // In passthrough the source AAC format is already known, so the muxer can start as
            // soon as the video encoder reports its format.
            MediaFormat audioOutFormat = audioPassthrough ? audioSrcFmt : null;

            // Refreshed on each audio decoder output, each encoder input frame and each encoder
            // output; the stall check measures idle time from it.
            long lastAudioActivityMs = System.currentTimeMillis();
            long stallEncOutMark = -1; // encoder output count at the last stall check
            boolean videoDecDone = false;
            int lastProgressPercent = -1;
            long lastDecPtsUs = 0;
            long muxedBytes = 0;
            long audioDecOutCount = 0;
            boolean audioDecDone = false;
            boolean videoEncDone = false;
            boolean videoDecInputDone = false;
            boolean videoEosSignalled = false;
            long audioMuxedBytes = 0;
            long audioEncOutCount = 0;
            long lastHeartbeatMs = 0;
            long lastProgressMs = 0;
            boolean audioInputDone = false;
            boolean audioAbandoned = false;
            boolean audioEncInputDone = false;
            // Index of an encoder input buffer that was dequeued but not yet filled; a dequeued
            // buffer stays with this code until it is queued, so it is reused on the next pass
            // instead of being lost.
            int pendingAudioEncInput = -1;
            MediaFormat videoOutFormat = null;

            while (true) {
                // The loop finishes only when both sides are done; fewer than 1000 bytes on disk
                // counts as a failure.
                if (videoEncDone && audioEncDone) {
                    if (!muxerStarted)
                        return fail("no-output", null, t0, inputBytes);
                    long outBytes = outputFile.length();
                    if (outBytes < 1000) return fail("empty-output", null, t0, inputBytes);
                    // durationUs carries the source duration and width/height the encoded size.
                    return new Result(true, outputFile, null, System.currentTimeMillis() - t0,
                            srcDur, outW, outH, inputBytes, outBytes);
                }
                // Cancellation and the watchdog are checked once per pass, so a stop takes effect
                // within one loop iteration.
                if (cancelled.get()) return fail("canceled", null, t0, inputBytes);
                long now = System.currentTimeMillis();
                if (now - t0 > WATCHDOG_MS) return fail("watchdog", null, t0, inputBytes);

                // Set whenever any codec accepted or produced data in this pass; a pass with no
                // work sleeps 5 ms at the end.
                boolean progressed = false;

                // Feed video decoder
                if (!videoDecInputDone) {
                    // Waits up to 10 ms for an input buffer; when none is free, feeding is retried
                    // on the next pass.
                    int idx = videoDec.dequeueInputBuffer(TIMEOUT_US);
                    if (idx >= 0) {
                        ByteBuffer in = videoDec.getInputBuffer(idx);
                        // A negative size means the extractor has no more samples, and it is
                        // turned into an end-of-stream buffer for the decoder.
                        int sz = videoExt.readSampleData(in, 0);
                        if (sz >= 0) {
                            long ts = videoExt.getSampleTime();
                            videoDec.queueInputBuffer(idx, 0, sz, ts, 0);
                            videoExt.advance();
                        } else {
                            videoDec.queueInputBuffer(idx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            videoDecInputDone = true;
                        }
                        progressed = true;
                    }
                }

                // Pump video decoder output → renders into the encoder surface
                int decOutIdx = videoDec.dequeueOutputBuffer(videoDecInfo, videoDecInputDone ? 0 : TIMEOUT_US);
                // Drains every ready buffer in one pass; the end-of-stream buffer is released with
                // render false, and all others are rendered to the encoder surface. After the
                // input ends, the first dequeue above uses timeout 0 so the loop keeps moving
                // while the decoder flushes.
                while (decOutIdx >= 0) {
                    if ((videoDecInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        videoDecDone = true;
                    } else {
                        // The highest decoded timestamp drives both progress and the heartbeat.
                        lastDecPtsUs = Math.max(lastDecPtsUs, videoDecInfo.presentationTimeUs);
                    }
                    videoDec.releaseOutputBuffer(decOutIdx, !videoDecDone);
                    decOutIdx = videoDec.dequeueOutputBuffer(videoDecInfo, 0);
                    progressed = true;
                }
                // End of input is signalled to the encoder only after the decoder's end of stream,
                // so every rendered frame reaches the encoder first.
                if (videoDecInputDone && videoDecDone && !videoEosSignalled) {
                    videoEnc.signalEndOfInputStream();
                    videoEosSignalled = true;
                }

                // Drain encoder
                long encFlush = videoEosSignalled ? 0 : TIMEOUT_US;
                // Once the format is known, encoded frames stay in the encoder until the muxer has
                // started, so none is lost while the audio format is still awaited.
                int encOutIdx = (videoOutFormat != null && !muxerStarted)
                        ? MediaCodec.INFO_TRY_AGAIN_LATER
                        : videoEnc.dequeueOutputBuffer(videoEncInfo, encFlush);
                // The format-changed notice is only checked on the first dequeue of each pass; the
                // output format it yields is what the muxer needs to add the video track.
                if (encOutIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoOutFormat = videoEnc.getOutputFormat();
                    progressed = true;
                }
                while (encOutIdx >= 0) {
                    // Empty buffers, such as a bare end-of-stream buffer, are released without being
                    // written.
                    if (videoEncInfo.size > 0 && muxerStarted) {
                        ByteBuffer outBuf = videoEnc.getOutputBuffer(encOutIdx);
                        writeSample(muxer, videoOutputTrack, outBuf, videoEncInfo);
                        muxedBytes += videoEncInfo.size;
                        progressed = true;
                    }
                    boolean endStream = (videoEncInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    videoEnc.releaseOutputBuffer(encOutIdx, false);
                    if (endStream) {
                        videoEncDone = true;
                        break;
                    }
                    encOutIdx = videoEnc.dequeueOutputBuffer(videoEncInfo, 0);
                }

                // The else branch handles passthrough only while the muxer is running and audio is
                // unfinished; before the muxer starts, passthrough does nothing in either branch,
                // because the inner condition below excludes it too.
                if (!audioPassthrough || audioEncDone || !muxerStarted) {
                    // Re-encode path: extractor → decoder → FIFO → AAC encoder → muxer.
                    if (!audioPassthrough && hasAudio && !audioAbandoned
                            && (!audioEncDone || srcFifo.len > 0)) {
                        // Any exception in the re-encode steps abandons audio instead of failing
                        // the whole transcode.
                        try {
                            // Feed audio decoder from extractor
                            if (!audioInputDone) {
                                int idx = audioDec.dequeueInputBuffer(TIMEOUT_US);
                                if (idx >= 0) {
                                    ByteBuffer in = audioDec.getInputBuffer(idx);
                                    int sz = audioExt.readSampleData(in, 0);
                                    // Unlike the video feed, a zero-size read is treated as end of
                                    // stream here as well.
                                    if (sz > 0) {
                                        audioDec.queueInputBuffer(idx, 0, sz, audioExt.getSampleTime(), 0);
                                        audioExt.advance();
                                    } else {
                                        audioDec.queueInputBuffer(idx, 0, 0, 0,
                                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        audioInputDone = true;
                                    }
                                    progressed = true;
                                }
                            }

                            // Pump audio decoder output → FIFO
                            int outIdx = audioDec.dequeueOutputBuffer(audioDecInfo, audioInputDone ? 0 : TIMEOUT_US);
                            while (outIdx >= 0) {
                                if (audioDecInfo.size > 0) {
                                    ByteBuffer out = audioDec.getOutputBuffer(outIdx);
                                    int sz = audioDecInfo.size;
                                    // Copies the decoded PCM out of the codec's buffer so that
                                    // buffer can be released at once; position and limit restrict
                                    // the copy to the valid range.
                                    byte[] tmp = new byte[sz];
                                    out.position(audioDecInfo.offset);
                                    out.limit(audioDecInfo.offset + audioDecInfo.size);
                                    out.get(tmp, 0, sz);
                                    srcFifo.append(tmp, 0, sz, audioDecInfo.presentationTimeUs);
                                    audioDecOutCount++;
                                }
                                // Reflects only the last buffer drained, which is the
                                // end-of-stream one when the decoder finishes.
                                audioDecDone = (audioDecInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                lastAudioActivityMs = System.currentTimeMillis();
                                audioDec.releaseOutputBuffer(outIdx, false);
                                progressed = true;
                                outIdx = audioDec.dequeueOutputBuffer(audioDecInfo, 0);
                            }

                            // Feed audio encoder from the FIFO in 1024-sample frames.
                            boolean decoderDrained = audioInputDone && audioDecDone;
                            // Frame size in bytes: 2 channels give 4 * 1024 = 4096 bytes per
                            // encoder input.
                            int encFrame = srcFifo.bytesPerSample * 1024;
                            while (!audioEncInputDone) {
                                // Uses the held buffer first, otherwise polls without waiting; the
                                // loop keeps filling buffers while the encoder has free ones and
                                // the FIFO has data.
                                int idx = pendingAudioEncInput >= 0
                                        ? pendingAudioEncInput : audioEnc.dequeueInputBuffer(0);
                                pendingAudioEncInput = -1;
                                if (idx < 0) break;
                                ByteBuffer in = audioEnc.getInputBuffer(idx);
                                int use = Math.min(srcFifo.len, encFrame);
                                // While the decoder is still producing, a partial frame is held
                                // back in the pending buffer; once it has drained and the FIFO is
                                // empty, end of stream is queued instead.
                                if (use < encFrame && (!decoderDrained || srcFifo.len <= 0)) {
                                    // EOS once the decoder is done AND the FIFO is fully drained.
                                    if (decoderDrained && srcFifo.len == 0) {
                                        audioEnc.queueInputBuffer(idx, 0, 0, 0,
                                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        audioEncInputDone = true;
                                        progressed = true;
                                        break;
                                    }
                                    if (!decoderDrained || srcFifo.len <= 0) {
                                        // Keep the dequeued buffer until a full frame is buffered.
                                        pendingAudioEncInput = idx;
                                        break;
                                    }
                                    // Pad a short tail with silence up to a full frame.
                                    int pad = encFrame - use;
                                    in.clear();
                                    in.put(srcFifo.buf, 0, use);
                                    for (int i = 0; i < pad; i++) in.put((byte) 0);
                                    audioEnc.queueInputBuffer(idx, 0, use + pad, srcFifo.ptsUs, 0);
                                    srcFifo.consume(use);
                                    progressed = true;
                                    continue;
                                }
                                // Full frames are queued here, and so is the final short remainder
                                // once the decoder has drained (1500 bytes left are queued as 1500
                                // bytes). The timestamp is that of the first byte taken from the
                                // FIFO.
                                in.clear();
                                in.put(srcFifo.buf, 0, use);
                                audioEnc.queueInputBuffer(idx, 0, use, srcFifo.ptsUs, 0);
                                srcFifo.consume(use);
                                lastAudioActivityMs = System.currentTimeMillis();
                                progressed = true;
                            }

                            // Pump audio encoder output → muxer
                            int encIdx = audioEnc.dequeueOutputBuffer(audioEncInfo, audioEncInputDone ? 0 : TIMEOUT_US);
                            // The AAC output format captured here is the last thing the muxer
                            // waits for when audio is re-encoded.
                            if (encIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                audioOutFormat = audioEnc.getOutputFormat();
                                progressed = true;
                            }
                            while (encIdx >= 0) {
                                if (audioEncInfo.size > 0 && muxerStarted) {
                                    ByteBuffer out = audioEnc.getOutputBuffer(encIdx);
                                    writeSample(muxer, audioOutputTrack, out, audioEncInfo);
                                    muxedBytes += audioEncInfo.size;
                                    audioMuxedBytes += audioEncInfo.size;
                                    progressed = true;
                                }
                                // Counts every encoder output buffer, written or not; the stall
                                // check needs it above 0, so no stall is detected before the first
                                // output.
                                audioEncOutCount++;
                                lastAudioActivityMs = System.currentTimeMillis();
                                boolean endStream = (audioEncInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                audioEnc.releaseOutputBuffer(encIdx, false);
                                if (endStream) {
                                    audioEncDone = true;
                                    break;
                                }
                                encIdx = audioEnc.dequeueOutputBuffer(audioEncInfo, 0);
                            }

                            // Audio encoder stall detection: no audio activity for 5 s while PCM
                            // is waiting. The first hit records the encoder output count; if it
                            // is unchanged at the next hit, audio is abandoned and the output
                            // is finished video-only.
                            long stallNow = System.currentTimeMillis();
                            // Example: activity stops at time T; at T+5 s the count is recorded
                            // and the timer is reset, and if the count is still unchanged at T+10
                            // s, audio is abandoned.
                            if (!audioEncDone && audioEncOutCount > 0
                                    && stallNow - lastAudioActivityMs > 5000 && srcFifo.len > 0) {
                                if (audioEncOutCount == stallEncOutMark) {
                                    trace("audio ENCODER STALL \u2014 abandoning audio, video-only (encOut="
                                            + audioEncOutCount + " fifo=" + srcFifo.len + " decOut="
                                            + audioDecOutCount + ")");
                                    audioEncDone = true;
                                    audioAbandoned = true;
                                } else {
                                    stallEncOutMark = audioEncOutCount;
                                    lastAudioActivityMs = stallNow;
                                }
                            }
                        } catch (Exception e) {
                            // Audio failures only mark audio as finished; video continues, and the
                            // output may end up video-only.
                            trace("audio pipeline DIED \u2014 abandoning audio, video-only: "
                                    + e.getClass().getSimpleName() + ": " + e.getMessage()
                                    + " (encOut=" + audioEncOutCount + " fifo=" + srcFifo.len + ")");
                            audioAbandoned = true;
                            audioEncDone = true;
                        }
                    }
                } else {
                    // Passthrough: forward AAC samples straight to the started muxer.
                    try {
                        // Each pass copies one AAC sample; this extractor has only the audio track
                        // selected, so no video samples appear here.
                        int sz = audioExt.readSampleData(ptBuf, 0);
                        // A size of 0 or below ends the copy; the muxer keeps whatever audio was
                        // already written.
                        if (sz <= 0) {
                            trace("audio copy EOS");
                            audioEncDone = true;
                        } else {
                            MediaCodec.BufferInfo ai = new MediaCodec.BufferInfo();
                            // Offset 0 because readSampleData wrote the sample from the start of
                            // ptBuf; the same direct buffer is reused on every pass.
                            ai.set(0, sz, audioExt.getSampleTime(), 0);
                            writeSample(muxer, audioOutputTrack, ptBuf, ai);
                            muxedBytes += sz;
                            audioMuxedBytes += sz;
                            audioEncOutCount++;
                            lastAudioActivityMs = System.currentTimeMillis();
                            audioExt.advance();
                            progressed = true;
                        }
                    } catch (Exception e) {
                        trace("audio COPY died \u2014 abandoning audio: "
                                + e.getClass().getSimpleName() + ": " + e.getMessage());
                        audioAbandoned = true;
                        audioEncDone = true;
                    }
                }

                // Start the muxer once the video output format and (if there is audio) the
                // audio output format are known, or audio ended without one and the output is
                // video-only; both tracks are added before start().
                if (!muxerStarted && videoOutFormat != null
                        && (!hasAudio || audioOutFormat != null || audioEncDone)) {
                    // Both tracks must be added before start, and no track can be added
                    // afterwards, which is why every write waits on muxerStarted.
                    videoOutputTrack = muxer.addTrack(videoOutFormat);
                    if (hasAudio && audioOutFormat != null)
                        audioOutputTrack = muxer.addTrack(audioOutFormat);
                    muxer.start();
                    muxerStarted = true;
                }

                // Heartbeat every 2 s
                long hbNow = System.currentTimeMillis();
                // lastHeartbeatMs starts at 0, so the first heartbeat is logged on the first pass.
                if (hbNow - lastHeartbeatMs >= 2000) {
                    trace("hb dec=" + (lastDecPtsUs / 1000) + "ms mux=" + muxedBytes
                            + "B vOut=" + videoEncDone + " aOut=" + audioEncDone
                            + " started=" + muxerStarted
                            + " | aIn=" + audioInputDone + " aDec=" + audioDecDone
                            + " aEnc=" + audioEncInputDone
                            + " fifo=" + (srcFifo != null ? srcFifo.len : -1)
                            + " decOut=" + audioDecOutCount + " encOut=" + audioEncOutCount
                            + " aMux=" + audioMuxedBytes
                            + (audioAbandoned ? " ABANDONED" : "")
                            + (audioPassthrough ? " aCopy" : ""));
                    lastHeartbeatMs = hbNow;
                }

                // Progress at most every 500 ms (99 is always reported)
                if (progress != null && srcDur > 0) {
                    long progressNow = System.currentTimeMillis();
                    // Example: decoding up to 45 s of a 60 s source gives 100 * 45,000,000 /
                    // 60,000,000 = 75; the value is capped at 99.
                    int percent = (int) Math.min(99L, 100L * lastDecPtsUs / srcDur);
                    // Only changes are reported, at most every 500 ms, except that reaching 99 is
                    // reported at once.
                    if (percent != lastProgressPercent
                            && (progressNow - lastProgressMs >= 500 || percent >= 99)) {
                        progress.run(percent);
                        lastProgressMs = progressNow;
                        lastProgressPercent = percent;
                    }
                }

                // Avoids a busy spin when every codec was idle in this pass; an
                // InterruptedException from the sleep becomes a failure result through the outer
                // catch.
                if (!progressed) Thread.sleep(5);
            }

        } catch (Exception e) {
            // Every unexpected error becomes a failure result with the exception class and message
            // in the reason; nothing is thrown to the caller.
            return fail("exception:" + e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e, t0, inputBytes);
        } finally {
            // Stop and release MediaCodecs before MediaMuxer/MediaExtractor. Each stop/release
            // is wrapped in try/catch so one failure cannot leak the remaining handles.
            MediaCodec[] codecsToStop = {videoDec, videoEnc, audioDec, audioEnc};
            // Stop and release are attempted separately for each codec, so a stop that throws, for
            // example on a codec that was never started, still lets its release run.
            for (MediaCodec codec : codecsToStop) {
                if (codec == null) continue;
                try { codec.stop();    } catch (Exception ignored) {}
                try { codec.release(); } catch (Exception ignored) {}
            }
            if (videoExt != null) try { videoExt.release(); } catch (Exception ignored) {}
            if (audioExt != null) try { audioExt.release(); } catch (Exception ignored) {}
            if (muxer != null) {
                // Stopping the muxer finishes writing the MP4; it is skipped when start never ran.
                if (muxerStarted) try { muxer.stop(); } catch (Exception ignored) {}
                try { muxer.release(); } catch (Exception ignored) {}
            }
        }
    }

    // ───── helpers ─────

    private static void writeSample(MediaMuxer muxer, int track, ByteBuffer buf,
                                    MediaCodec.BufferInfo info) {
        // The duplicate shares content with the codec buffer but has its own position and limit,
        // so the codec's buffer state is left untouched.
        ByteBuffer dup = buf.duplicate();
        dup.position(info.offset);
        dup.limit(info.offset + info.size);
        // The duplicated buffer already starts at the sample, so the muxer gets offset 0
        // and only the key-frame flag.
        MediaCodec.BufferInfo dst = new MediaCodec.BufferInfo();
        // Example: an encoder buffer with offset 16 and size 4000 becomes a 4000-byte view
        // starting at 0; flags other than key frame, such as end of stream, are not passed on.
        dst.set(0, info.size, info.presentationTimeUs,
                info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(track, dup, dst);
    }

    /**
     * Every failure path goes through here, giving a Result with ok false, a null file, zero
     * duration, dimensions and output size, and the elapsed time since t0.
     */
    private static Result fail(String reason, Exception e, long t0, long inputBytes) {
        if (e != null) CTLogger.log("NATIVE_VIDEO", "transcode failed: " + reason, e);
        else CTLogger.log("NATIVE_VIDEO", "transcode failed: " + reason);
        return new Result(false, null, reason, System.currentTimeMillis() - t0,
                0, 0, 0, inputBytes, 0);
    }

    private static int even(double v) {
        // Rounds to the nearest integer, then steps odd values down by one: 1079.5 becomes 1080,
        // and 721.4 becomes 720.
        int i = (int) Math.round(v);
        return (i % 2 != 0) ? i - 1 : i;
    }

    /**
     * Examples: 1920x1080 (2,073,600 px) gets 2.2 Mbps, 1280x720 (921,600 px) gets 1.4 Mbps, and
     * 960x540 (518,400 px) gets 900 kbps.
     */
    private static int pickBitrate(int w, int h) {
        long px = (long) w * h;
        if (px >= 1_800_000L) return 2_200_000;
        if (px >= 800_000L)   return 1_400_000;
        return 900_000;
    }

    /**
     * Safely read the {@link MediaFormat#KEY_MIME} of a track, returning the AVC fallback
     * if the track format cannot be read.
     */
    private static String safeMime(MediaExtractor ex, int track) {
        try {
            return ex.getTrackFormat(track).getString(MediaFormat.KEY_MIME);
        } catch (Exception e) {
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    private static void copyKeys(MediaFormat src, MediaFormat dst) {
        // Each key is copied with the setter that matches its value type; keys whose value cannot
        // be read, or has another type, are skipped silently.
        for (String k : src.getKeys()) {
            if (MediaFormat.KEY_ROTATION.equals(k)) continue; // rotation is reset to 0 later
            try {
                Object v = getObject(src, k);
                if (v == null) continue;
                if (v instanceof ByteBuffer) dst.setByteBuffer(k, (ByteBuffer) v);
                else if (v instanceof Integer) dst.setInteger(k, (Integer) v);
                else if (v instanceof Long) dst.setLong(k, (Long) v);
                else if (v instanceof Float) dst.setFloat(k, (Float) v);
                else if (v instanceof String) dst.setString(k, (String) v);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Tries the typed getters in a fixed order and returns the first that succeeds, so the key is
     * copied with the type it was read as.
     */
    private static Object getObject(MediaFormat f, String k) {
        try { return f.getInteger(k); } catch (Exception ignored) {}
        try { return f.getLong(k); } catch (Exception ignored) {}
        try { return f.getFloat(k); } catch (Exception ignored) {}
        try { return f.getString(k); } catch (Exception ignored) {}
        try { return f.getByteBuffer(k); } catch (Exception ignored) {}
        return null;
    }

    /**
     * Returns the first track whose MIME starts with the prefix, e.g. "audio/" matches
     * "audio/mp4a-latm"; it does not select the track on the extractor.
     */
    private static int selectTrack(MediaExtractor ex, String mimePrefix) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    /**
     * Creates a codec for the MIME type.
     *
     * Fallback chain, in order:
     *   1. {@code createEncoderByType}/{@code createDecoderByType} — system default.
     *   2. {@link MediaCodecList} scan: the first codec that supports the format and whose
     *      name does not start with {@code OMX.google.} / {@code c2.android} /
     *      {@code c2.google}.
     *   3. Otherwise the first such software codec that supports the format.
     *
     * Returns null if no codec can be created.
     */
    private static MediaCodec createCodec(String mime, boolean encoder, MediaFormat fmt) {
        // (1) System default.
        try {
            // Creation alone never looks at fmt, so this path returns the default codec even
            // though configure may still reject the format later.
            MediaCodec c = encoder
                    ? MediaCodec.createEncoderByType(mime)
                    : MediaCodec.createDecoderByType(mime);
            CTLogger.log("NATIVE_VIDEO",
                (encoder ? "encoder" : "decoder") + " (system default): " + c.getName());
            return c;
        } catch (Exception systemErr) {
            CTLogger.log("NATIVE_VIDEO", "createCodecByType failed: " + systemErr);
        }
        // (2)/(3) MediaCodecList scan: non-software codecs first, software remembered as fallback.
        try {
            MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .getCodecInfos();
            MediaCodecInfo pickSoftware = null;
            for (MediaCodecInfo ci : codecs) {
                if (ci.isEncoder() != encoder) continue;
                if (!Arrays.asList(ci.getSupportedTypes()).contains(mime)) continue;
                boolean isSoftware = ci.getName().startsWith("OMX.google.")
                        || ci.getName().startsWith("c2.android")
                        || ci.getName().startsWith("c2.google");
                try {
                    // A codec whose capabilities cannot be read is skipped, just like one that
                    // rejects the format.
                    if (!ci.getCapabilitiesForType(mime).isFormatSupported(fmt)) continue;
                } catch (Exception ignored) { continue; }
                if (!isSoftware) {
                    CTLogger.log("NATIVE_VIDEO",
                        (encoder ? "encoder" : "decoder") + ": " + ci.getName());
                    // The first matching codec whose name is outside the software prefixes wins, in
                    // MediaCodecList order.
                    return MediaCodec.createByCodecName(ci.getName());
                }
                // Software codec: keep scanning but remember for fallback.
                if (pickSoftware == null) pickSoftware = ci;
            }
            if (pickSoftware != null) {
                CTLogger.log("NATIVE_VIDEO",
                    (encoder ? "encoder" : "decoder") + " (software fallback): "
                    + pickSoftware.getName());
                return MediaCodec.createByCodecName(pickSoftware.getName());
            }
        } catch (Exception e) {
            CTLogger.log("NATIVE_VIDEO", "codec list failed: " + e);
        }
        // Null makes transcode fail with "no-encoder" or "no-decoder".
        return null;
    }
}
