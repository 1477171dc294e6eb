// Stands in for the device's H.264 encoder (MediaCodec for video/avc): I420 input images over its
// input buffer; one ffmpeg (libx264) process, fed through a pipe, turns each frame into one sample.
package ru.ralmetia.aishrebuild.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class ShadowMediaCodec {
    private record Sample(ByteBuffer data, long time, int flags) {}

    private static final Sample FORMAT_CHANGED = new Sample(null, 0, 0), FAILED = new Sample(null, 0, 0);
    private static final byte[] START = {0, 0, 0, 1};

    private int width, height, fps, keyInterval, bitRate;
    private ByteBuffer input;
    private boolean inputHeld;
    private Process encoder;
    private Thread reader;
    private volatile long endTime;
    private volatile MediaFormat outputFormat;
    private final ConcurrentLinkedQueue<Long> times = new ConcurrentLinkedQueue<>();
    private final LinkedBlockingQueue<Sample> pending = new LinkedBlockingQueue<>();
    private final Map<Integer, ByteBuffer> held = new HashMap<>();
    private int nextIndex;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Only the video/avc encoder can be created, whereas the real MediaCodec offers whichever
        // encoders and decoders the device has.
        if (!nameIsType || !encoder || !MediaFormat.MIMETYPE_VIDEO_AVC.equals(name))
            throw new IllegalArgumentException("Only the video/avc encoder is here: " + name);
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        keyInterval = fps * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        // KEY_COLOR_FORMAT is never read, so input is always planar I420 with a row stride equal
        // to the width, whereas a real encoder's input layout depends on that format and on the
        // device.
        input = ByteBuffer.allocateDirect(width * height * 3 / 2);
    }

    @Implementation
    protected void start() {
        if (input == null) throw new IllegalStateException("Not configured");
        try {
            // No B-frames, so samples come out in input order; an AUD marks where each one begins.
            encoder = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "rawvideo", "-pix_fmt", "yuv420p",
                "-s", width + "x" + height, "-framerate", Integer.toString(fps), "-i", "pipe:0",
                "-fps_mode", "passthrough", "-c:v", "libx264", "-bf", "0", "-g", Integer.toString(keyInterval),
                "-b:v", Integer.toString(bitRate), "-x264-params", "aud=1", "-f", "h264", "pipe:1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            throw new IllegalStateException("No ffmpeg", e);
        }
        reader = new Thread(this::read);
        reader.start();
    }

    @Implementation
    protected int dequeueInputBuffer(long timeoutUs) {
        if (encoder == null) throw new IllegalStateException("Not started");
        // There is a single input buffer, index 0, and timeoutUs is ignored: while that buffer is
        // held this returns INFO_TRY_AGAIN_LATER at once, whereas a real codec has several buffers
        // and waits up to the timeout.
        if (inputHeld) return MediaCodec.INFO_TRY_AGAIN_LATER;
        inputHeld = true;
        return 0;
    }

    /** Y, then U, then V over the input buffer, pixel stride 1. */
    @Implementation
    protected Image getInputImage(int index) {
        if (index != 0 || !inputHeld) throw new IllegalStateException("Input buffer not held");
        int luma = width * height;
        Image.Plane[] planes = {plane(0, luma, width), plane(luma, luma / 4, width / 2),
            plane(luma * 5 / 4, luma / 4, width / 2)};
        int w = width, h = height;
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private Image.Plane plane(int offset, int size, int rowStride) {
        ByteBuffer buffer = input.duplicate().position(offset).limit(offset + size).slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /** Writes the frame to ffmpeg; the end of stream closes its input. */
    @Implementation
    protected void queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
        if (index != 0 || !inputHeld) throw new IllegalStateException("Input buffer not held");
        inputHeld = false;
        try {
            if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endTime = timeUs;
                encoder.getOutputStream().close();
                return;
            }
            byte[] frame = new byte[size];
            input.duplicate().position(offset).get(frame);
            times.add(timeUs);
            encoder.getOutputStream().write(frame);
            encoder.getOutputStream().flush();
        } catch (IOException e) {
            throw new IllegalStateException("Encoder input failed", e);
        }
    }

    /** Cuts ffmpeg's Annex B output into access units, each starting with an AUD, as they come. */
    private void read() {
        try (InputStream in = encoder.getInputStream()) {
            byte[] data = new byte[1 << 16];
            int length = 0;
            for (int n; (n = in.read(data, length, data.length - length)) >= 0; ) {
                length += n;
                if (length == data.length) data = Arrays.copyOf(data, length * 2);
                for (int end; (end = nextAud(data, length)) < length; length -= end) {
                    unit(Arrays.copyOf(data, end));
                    System.arraycopy(data, end, data, 0, length - end);
                }
            }
            if (length > 0) unit(Arrays.copyOf(data, length));
            if (encoder.waitFor() != 0) throw new IOException("ffmpeg failed");
            pending.add(new Sample(ByteBuffer.allocate(0), endTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
        } catch (IOException | InterruptedException e) {
            pending.add(FAILED);
        }
    }

    /** SPS and PPS become the csd (announced before the first frame), the rest one sample. */
    private void unit(byte[] stream) {
        ByteArrayOutputStream sps = new ByteArrayOutputStream(), pps = new ByteArrayOutputStream(),
            sample = new ByteArrayOutputStream();
        int sampleFlags = 0;
        for (int start = next(stream, 0); start < stream.length; ) {
            int end = next(stream, start), last = Math.min(end - 3, stream.length);
            while (last > start && stream[last - 1] == 0) --last;
            int type = stream[start] & 31;
            ByteArrayOutputStream target = type == 7 ? sps : type == 8 ? pps : type == 9 ? null : sample;
            if (target != null) {
                target.writeBytes(START);
                target.write(stream, start, last - start);
            }
            if (type == 5) sampleFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            start = end;
        }
        if (outputFormat == null) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps.toByteArray()));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps.toByteArray()));
            outputFormat = format;
            pending.add(FORMAT_CHANGED);
            sps.writeBytes(pps.toByteArray());
            pending.add(new Sample(ByteBuffer.wrap(sps.toByteArray()), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        }
        Long time = times.poll();
        pending.add(new Sample(ByteBuffer.wrap(sample.toByteArray()), time == null ? 0 : time, sampleFlags));
    }

    /** Where the second AUD's start code (0 0 1 9) in s begins, or length. */
    private static int nextAud(byte[] s, int length) {
        for (int i = 4; i + 3 < length; ++i)
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1 && s[i + 3] == 9) return i;
        return length;
    }

    /** The index just after the next start code (0 0 1) from position, or the length + 3. */
    private static int next(byte[] s, int position) {
        for (int i = position; i + 2 < s.length; ++i)
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) return i + 3;
        return s.length + 3;
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        Sample sample;
        try {
            sample = timeoutUs < 0 ? pending.take() : pending.poll(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (sample == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (sample == FAILED) throw new IllegalStateException("Encoding failed");
        if (sample == FORMAT_CHANGED) return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        info.set(0, sample.data.remaining(), sample.time, sample.flags);
        held.put(nextIndex, sample.data);
        return nextIndex++;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        if (outputFormat == null) throw new IllegalStateException("No output format yet");
        return outputFormat;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return held.get(index);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (held.remove(index) == null) throw new IllegalStateException("Output buffer not held");
    }

    @Implementation
    protected void stop() {
        // The configuration is kept, so start may follow stop directly, whereas a real codec
        // returns to the uninitialized state and must be configured again.
        inputHeld = false;
        if (encoder != null) {
            encoder.destroy();
            try {
                reader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        encoder = null;
        pending.clear();
        times.clear();
        held.clear();
    }

    @Implementation
    protected void release() {
        stop();
        input = null;
    }
}
