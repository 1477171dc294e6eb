/*
 * Turns a video into PNG stills and a set of PNG slides into an H.264 MP4, using only the platform
 * media APIs. extract reads the source through Input, seeks each requested time and writes
 * numbered PNGs. slideshow sets up the encoder and hands it to encode, which converts each slide
 * once with convert, copies the planes into every frame with copyPlane and muxes the output. After
 * the last sample, encode calls writeEndOfStream, then stops the muxer.
 */
package ru.ralmetia.aishrebuild.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaDataSource;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class DeviceVideo {
  /**
   * Milliseconds, because it is compared with SystemClock.elapsedRealtime, so encoding gives up
   * after five minutes.
   */
  private static final long TIMEOUT = 300_000L;

  public static void extract(String video, String dir, String stem, double[] seconds) throws IOException {
    if (seconds.length == 0 || seconds.length > 24 || !stem.matches("[a-zA-Z0-9_-]{1,60}"))
      throw new IllegalArgumentException("Invalid frame selection");
    try (Input source = new Input(video); MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
      retriever.setDataSource(source);
      // The longer edge, capped at 1920, is used as both target width and height, so the frame is
      // scaled to fit a square box of that size. For example, 3840x2160 gives 1920.
      // A file without a video track, such as an audio-only one, has no width or height.
      String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      int side = width == null || height == null ? 0
        : Math.min(1920, Math.max(Integer.parseInt(width), Integer.parseInt(height)));
      if (side < 1) throw new IOException("Missing video dimensions");
      String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // Without a duration tag there is no upper limit, and only negative or non-finite times are
      // rejected.
      long durationUs = length == null ? Long.MAX_VALUE : Long.parseLong(length) * 1_000L;
      for (int i = 0; i < seconds.length; ++i) {
        // For example, 2.5 seconds gives 2,500,000 µs. A requested time equal to the duration is
        // rejected, since no frame starts there.
        long timeUs = Math.round(seconds[i] * 1_000_000.0);
        if (!Double.isFinite(seconds[i]) || seconds[i] < 0.0 || timeUs >= durationUs)
          throw new IllegalArgumentException("Time outside video");
        Bitmap frame = retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, side, side);
        if (frame == null) throw new IOException("Missing video frame");
        File target = new File(dir, String.format(Locale.US, "%s_%03d.png", stem, i));
        try (FileOutputStream out = new FileOutputStream(target)) {
          if (!frame.compress(Bitmap.CompressFormat.PNG, 100, out))
            throw new IOException("Frame write failed");
        } finally {
          // Recycled in finally, so the bitmap's pixels are freed even when compress or the stream
          // fails.
          frame.recycle();
        }
      }
    }
  }

  public static void slideshow(String dir, String output, int count, int fps, int slideFrames, int width, int height)
      throws IOException {
    // Both sides must be even, because convert and copyPlane take one chroma sample per 2x2 block.
    if (count < 1 || count > 12 || fps < 6 || fps > 60 || slideFrames < 1 || slideFrames > fps * 10
        || width < 2 || width > 1920 || height < 2 || height > 1920 || ((width | height) & 1) != 0)
      throw new IllegalArgumentException("Invalid video dimensions");
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
      MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    // About four bits per pixel, clamped. 1280x720 gives 3,686,400, which is capped at 3,500,000.
    // 320x240 gives 307,200, which is raised to 600,000.
    format.setInteger(MediaFormat.KEY_BIT_RATE,
      Math.min(3_500_000, Math.max(600_000, width * height * 4)));
    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
      try {
        encode(codec, dir, output, fps, slideFrames, count, width, height);
      } finally {
        // Nested finally blocks make release run even if stop throws.
        codec.stop();
      }
    } finally {
      codec.release();
    }
  }

  private static void encode(MediaCodec codec, String dir, String output, int fps, int slideFrames,
      int count, int width, int height) throws IOException {
    MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    try {
      int frameCount = count * slideFrames;
      long deadline = SystemClock.elapsedRealtime() + TIMEOUT;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      byte[][] planes = null;
      int frame = 0, samples = 0, track = -1;
      while (SystemClock.elapsedRealtime() <= deadline) {
        // frame runs one step past frameCount so that step can queue end of stream. After that no
        // input is requested, and the loop only drains output.
        int input = frame <= frameCount ? codec.dequeueInputBuffer(5_000L) : -1;
        if (input >= 0) {
          // Presentation time comes from the frame index. At 30 fps, frame 45 is at 1,500,000 µs.
          long time = frame * 1_000_000L / fps;
          if (frame == frameCount)
            codec.queueInputBuffer(input, 0, 0, time, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          else {
            // A new slide is decoded only at the first frame of each slide, and its planes are
            // reused for the rest. With slideFrames 60, frame 120 loads frame_02.png.
            if (frame % slideFrames == 0)
              planes = convert(new File(dir,
                String.format(Locale.US, "frame_%02d.png", frame / slideFrames)), width, height);
            Image image = codec.getInputImage(input);
            if (image == null) throw new IOException("Unavailable YUV input");
            Image.Plane[] imagePlanes = image.getPlanes();
            for (int plane = 0; plane < 3; ++plane) {
              int planeWidth = plane == 0 ? width : width / 2;
              copyPlane(imagePlanes[plane], planes[plane], planeWidth);
            }
            // The declared size is the packed 4:2:0 size, whatever the strides of the image.
            codec.queueInputBuffer(input, 0, width * height * 3 / 2, time, 0);
          }
          ++frame;
        }
        // Output is polled without waiting while input is still flowing. Once input stops it waits
        // 10 ms, so the loop does not spin.
        int outputIndex = codec.dequeueOutputBuffer(info, input < 0 ? 10_000L : 0L);
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          if (track >= 0) throw new IOException("Unexpected video format change");
          // The muxer can only start after the encoder reports its real output format, which
          // carries the codec configuration data.
          track = muxer.addTrack(codec.getOutputFormat());
          muxer.start();
        } else if (outputIndex >= 0) {
          int flags;
          try {
            // Codec-config buffers are skipped because the track format already holds them. Every
            // other non-empty buffer counts as one sample.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              if (track < 0) throw new IOException("Missing AVC format");
              ByteBuffer encoded = codec.getOutputBuffer(outputIndex);
              if (encoded == null) throw new IOException("Missing video data");
              muxer.writeSampleData(track, encoded, info);
              ++samples;
            }
            flags = info.flags;
          } catch (Throwable e) {
            // The buffer goes back to the codec before the error propagates, so the encoder is not
            // left holding it.
            codec.releaseOutputBuffer(outputIndex, false);
            throw e;
          }
          if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            codec.releaseOutputBuffer(outputIndex, false);
            // A mismatch means the encoder dropped or merged frames, so the file is rejected.
            if (samples != frameCount) throw new IOException("Incomplete video");
            writeEndOfStream(muxer, track, frameCount * 1_000_000L / fps);
            muxer.stop();
            return;
          }
          codec.releaseOutputBuffer(outputIndex, false);
        }
      }
      throw new IOException("Encoding timed out");
    } finally {
      muxer.release();
    }
  }

  // Writes a trailing end-of-stream sample so the track covers the last slide's full duration.
  private static void writeEndOfStream(MediaMuxer muxer, int track, long durationUs) {
    MediaCodec.BufferInfo marker = new MediaCodec.BufferInfo();
    marker.set(0, 0, durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    // A one-byte direct buffer is passed only because writeSampleData needs a buffer. The size of
    // zero in marker means no data is written.
    muxer.writeSampleData(track, ByteBuffer.allocateDirect(1), marker);
  }

  private static void copyPlane(Image.Plane plane, byte[] source, int width) {
    ByteBuffer target = plane.getBuffer();
    int origin = target.position();
    int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
    // The number of rows comes from the source length. For a chroma plane of width/2 with
    // width*height/4 bytes, that is height/2 rows.
    for (int row = 0; row < source.length / width; ++row) {
      int base = origin + row * rowStride;
      if (pixelStride == 1) {
        target.position(base);
        target.put(source, row * width, width);
      } else {
        for (int column = 0; column < width; ++column)
          target.put(base + column * pixelStride, source[row * width + column]);
      }
    }
  }

  private static byte[][] convert(File file, int width, int height) throws IOException {
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
    if (bitmap == null) throw new IOException("Bad slide");
    int[] rgba = new int[width * height];
    try {
      // Slides must already match the video size exactly, because getPixels reads a width x height
      // window with stride width.
      if (bitmap.getWidth() != width || bitmap.getHeight() != height)
        throw new IOException("Slide size");
      bitmap.getPixels(rgba, 0, width, 0, 0, width, height);
    } finally {
      bitmap.recycle();
    }
    byte[][] yuv = {new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
    int chroma = 0;
    for (int pixel = 0; pixel < rgba.length; ++pixel) {
      int red = rgba[pixel] >> 16 & 255, green = rgba[pixel] >> 8 & 255, blue = rgba[pixel] & 255;
      // Integer BT.601 limited-range luma: 0..255 RGB maps to 16..235.
      yuv[0][pixel] = (byte) ((red * 66 + green * 129 + blue * 25 + 128 >> 8) + 16);
      // Chroma is taken from the top-left pixel of each 2x2 block. Because width is even, the
      // parity of the index equals the parity of the column. With width 4, pixel 8 (row 2, column
      // 0) is sampled and pixel 9 is skipped.
      if ((pixel & 1) == 0 && (pixel / width & 1) == 0) {
        yuv[1][chroma] = (byte) ((red * -38 - green * 74 + blue * 112 + 128 >> 8) + 128);
        yuv[2][chroma] = (byte) ((red * 112 - green * 94 - blue * 18 + 128 >> 8) + 128);
        ++chroma;
      }
    }
    return yuv;
  }

  private static final class Input extends MediaDataSource {
    private final RandomAccessFile file;

    Input(String path) throws IOException {
      file = new RandomAccessFile(path, "r");
    }

    @Override public int readAt(long position, byte[] target, int offset, int size) throws IOException {
      // seek and read must stay paired, so the lock keeps overlapping readAt calls from moving the
      // shared file pointer between them.
      synchronized (this) {
        if (size == 0) return 0;
        // Returning -1 at or past the end tells the retriever there is no more data.
        if (position < 0 || position >= file.length()) return -1;
        file.seek(position);
        return file.read(target, offset, size);
      }
    }

    @Override public long getSize() throws IOException { return file.length(); }
    @Override public void close() throws IOException { file.close(); }
  }

  private DeviceVideo() {}
}
