package dev.belvinor.calltranslator;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Robolectric's codecs, joined as a device joins them for the transcoder: a decoder frame released
 * with render goes into the encoder whose input surface was made last, the end of that input is
 * queued there, and a codec tells its output format only after its first input, as real ones do.
 */
@Implements(MediaCodec.class)
public class SurfaceCodecs extends ShadowMediaCodec {

    private static MediaCodec surfaceEncoder;
    @RealObject private MediaCodec codec;
    private boolean fed;

    @Implementation
    protected Surface createInputSurface() {
        surfaceEncoder = codec;
        return null;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render) {
            ByteBuffer frame = codec.getOutputBuffer(index);
            int size = frame.remaining();
            int input = surfaceEncoder.dequeueInputBuffer(0);
            surfaceEncoder.getInputBuffer(input).put(frame);
            surfaceEncoder.queueInputBuffer(input, 0, size, 0, 0);
        }
        super.releaseOutputBuffer(index, render);
    }

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        fed = true;
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return fed ? super.native_dequeueOutputBuffer(info, timeoutUs) : MediaCodec.INFO_TRY_AGAIN_LATER;
    }
}
