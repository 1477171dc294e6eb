// Stands in for the device's MediaMuxer (one H.264 track into MP4): gathers the samples as an
// Annex B stream behind the track's csd, and ffmpeg puts them into an MP4 at the track's frame rate.
package ru.ralmetia.aishrebuild.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
    private String path;
    private int fps;
    private boolean started;
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // Only MPEG-4 is accepted here, while the platform muxer also accepts WebM and 3GPP.
        if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) throw new IllegalArgumentException("Not MP4");
        new FileOutputStream(path).close();
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        // This stub takes one H.264 track only, while the platform also takes audio and further
        // tracks.
        if (started || fps > 0) throw new IllegalStateException("One track, before start");
        if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME)))
            throw new IllegalArgumentException("Not H.264");
        fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        for (String key : new String[] {"csd-0", "csd-1"}) {
            ByteBuffer csd = format.getByteBuffer(key).duplicate();
            byte[] bytes = new byte[csd.remaining()];
            csd.get(bytes);
            stream.writeBytes(bytes);
        }
        return 0;
    }

    @Implementation
    protected void start() {
        if (fps == 0) throw new IllegalStateException("No track");
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started || track != 0) throw new IllegalStateException("Not started or bad track");
        // Sample timestamps and flags are ignored here, and the fixed frame rate alone sets
        // timing, unlike the platform.
        byte[] bytes = new byte[info.size];
        data.duplicate().position(info.offset).get(bytes);
        stream.writeBytes(bytes);
    }

    @Implementation
    protected void stop() {
        if (!started) throw new IllegalStateException("Not started");
        started = false;
        File raw = null;
        try {
            raw = File.createTempFile("muxer", ".h264");
            Files.write(raw.toPath(), stream.toByteArray());
            Ffmpeg.run(null, "ffmpeg", "-y", "-f", "h264", "-framerate", Integer.toString(fps),
                "-i", raw.getPath(), "-c", "copy", "-f", "mp4", path);
        } catch (IOException e) {
            throw new IllegalStateException("Muxing failed", e);
        } finally {
            if (raw != null) raw.delete();
        }
    }

    @Implementation
    protected void release() {
        stream.reset();
    }
}
