// Stands in for the device's MediaMetadataRetriever: copies the video out of its MediaDataSource,
// then ffprobe gives the size and duration and ffmpeg the frame at a time.
package ru.ralmetia.aishrebuild.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private File file;
    private final Map<Integer, String> metadata = new HashMap<>();

    @Implementation
    protected void setDataSource(MediaDataSource source) {
        try {
            file = File.createTempFile("retriever", ".video");
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] chunk = new byte[65536];
                int n;
                for (long position = 0; (n = source.readAt(position, chunk, 0, chunk.length)) > 0; position += n)
                    out.write(chunk, 0, n);
            }
            String probe = new String(Ffmpeg.run(null, "ffprobe", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:format=duration", "-of", "default=nw=1", file.getPath()));
            for (String line : probe.split("\n")) {
                String[] pair = line.trim().split("=", 2);
                if (pair.length < 2 || pair[1].equals("N/A")) continue;
                if (pair[0].equals("width")) metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, pair[1]);
                if (pair[0].equals("height")) metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, pair[1]);
                if (pair[0].equals("duration")) metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                    Long.toString(Math.round(Double.parseDouble(pair[1]) * 1000)));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable video", e);
        }
    }

    /**
     * Only width, height and duration are ever filled, so any other key, such as
     * METADATA_KEY_MIMETYPE, gives null in this stub, unlike the platform retriever.
     */
    @Implementation
    protected String extractMetadata(int key) {
        return metadata.get(key);
    }

    /** The frame at timeUs, scaled to fit width x height with its aspect kept; null when there is none. */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        try {
            // The option argument is ignored here, while the platform uses it to choose between a
            // sync frame and the closest frame.
            byte[] png = Ffmpeg.run(null, "ffmpeg", "-ss", String.format(Locale.US, "%.6f", timeUs / 1e6),
                "-i", file.getPath(), "-frames:v", "1",
                "-vf", "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease",
                "-f", "image2pipe", "-c:v", "png", "pipe:1");
            return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
        if (file != null) file.delete();
        file = null;
        metadata.clear();
    }
}
