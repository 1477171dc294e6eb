/*
 * Runs DeviceVideo's frame extraction and slideshow encoding under Robolectric, calling ffmpeg
 * directly to build the source clip and to probe and decode the results. extract takes a video, an
 * output folder, a stem and times in seconds, and writes stills named stem_00i.png. slideshow
 * turns slides named frame_0i.png into an H.264 MP4, given a count, a frame rate, frames per
 * slide, a width and a height. The checks cover centre pixel colours, stream metadata, the exact
 * YUV bytes of a flat slide, and the exception type and message for each rejected input.
 */
package ru.ralmetia.aishrebuild.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.ralmetia.aishrebuild.stubs.Ffmpeg;

@RunWith(RobolectricTestRunner.class)
public class DeviceVideoTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so fixed names
     * such as in.mp4 and out.mp4 never collide across tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 2 s 320x240 MP4, red for the first second, blue for the second. */
    private String redBlue() throws Exception {
        String video = tmp.newFile("in.mp4").getPath();
        // Two one-second lavfi colour sources at 10 fps are joined by concat, and -y lets ffmpeg
        // overwrite the empty file that newFile has just created.
        Ffmpeg.run(null, "ffmpeg", "-y", "-f", "lavfi", "-i",
            "color=red:320x240:10:1[a];color=blue:320x240:10:1[b];[a][b]concat[out0]", "-pix_fmt", "yuv420p", video);
        return video;
    }

    private static void slide(File dir, int index, int colour, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // The index is appended after "frame_0", so indexes 0 to 2 give frame_00.png to
        // frame_02.png; an index of 10 would give frame_010.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "frame_0" + index + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The stills stem_000.png ... are 320x240, of these colours. */
    private static void assertStills(File dir, String stem, int... colours) {
        for (int i = 0; i < colours.length; ++i) {
            Bitmap still = BitmapFactory.decodeFile(new File(dir, stem + "_00" + i + ".png").getPath());
            assertEquals(320, still.getWidth());
            assertEquals(240, still.getHeight());
            // Only the centre pixel, at (160, 120), is compared.
            int pixel = still.getPixel(160, 120);
            // Shifts 0, 8 and 16 compare blue, green and red, each within 19 of the expected
            // value, which allows for YUV conversion and compression losses; alpha is not
            // compared.
            for (int shift = 0; shift < 24; shift += 8)
                assertTrue(Integer.toHexString(pixel), Math.abs((pixel >> shift & 255) - (colours[i] >> shift & 255)) < 20);
        }
    }

    private static void assertFails(Class<? extends Exception> type, String message, ThrowingRunnable... calls) {
        // assertThrows returns the thrown exception, so each call must throw exactly that type and
        // also carry exactly that message.
        for (ThrowingRunnable call : calls) assertEquals(message, assertThrows(type, call).getMessage());
    }

    @Test(timeout = 60_000)
    public void extractsStillsAtTimes() throws Exception {
        File dir = tmp.newFolder();
        // Times 0.5 and 1.5 fall in the middle of the red second and the blue second, so shot_000
        // must be red and shot_001 blue.
        DeviceVideo.extract(redBlue(), dir.getPath(), "shot", new double[] {0.5, 1.5});
        assertStills(dir, "shot", Color.RED, Color.BLUE);
    }

    @Test(timeout = 60_000)
    public void extractRejectsBadSelections() throws Exception {
        String video = redBlue(), dir = tmp.getRoot().getPath();
        // An empty time list, 25 times, a stem with a space and an empty stem all fail with the
        // same message.
        assertFails(IllegalArgumentException.class, "Invalid frame selection",
            () -> DeviceVideo.extract(video, dir, "s", new double[0]),
            () -> DeviceVideo.extract(video, dir, "s", new double[25]),
            () -> DeviceVideo.extract(video, dir, "a b", new double[] {0.5}),
            () -> DeviceVideo.extract(video, dir, "", new double[] {0.5}));
        // Past, at the 2 s duration, before the start, not a number.
        for (double time : new double[] {2.5, 2.0, -0.1, Double.NaN})
            assertFails(IllegalArgumentException.class, "Time outside video",
                () -> DeviceVideo.extract(video, dir, "s", new double[] {time}));
    }

    @Test(timeout = 60_000)
    public void slideshowMakesH264Mp4() throws Exception {
        File dir = tmp.newFolder();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; ++i) slide(dir, i, colours[i], 320, 240);
        String out = new File(dir, "out.mp4").getPath();
        // Three slides at 10 fps with 10 frames each make 30 frames and 3 s, which the ffprobe
        // output below must show as 30 and 3.000000.
        DeviceVideo.slideshow(dir.getPath(), out, 3, 10, 10, 320, 240);
        // The option nw=1:nk=1 drops section wrappers and key names, so ffprobe prints only the
        // values, one per line.
        assertEquals("h264\n320\n240\n30\n3.000000\n", new String(Ffmpeg.run(null, "ffprobe", "-select_streams", "v:0",
            "-show_entries", "stream=codec_name,width,height,nb_frames:format=duration", "-of", "default=nw=1:nk=1", out)));
        // The times 0.5, 1.5 and 2.5 s fall in the first, second and third slide, so the stills
        // must match the slide colours in order.
        DeviceVideo.extract(out, dir.getPath(), "still", new double[] {0.5, 1.5, 2.5});
        assertStills(dir, "still", colours);
        // The odd width 321 is refused with the same message as the range errors.
        assertFails(IllegalArgumentException.class, "Invalid video dimensions",
            () -> DeviceVideo.slideshow(dir.getPath(), out, 3, 10, 10, 321, 240));
    }

    @Test(timeout = 60_000)
    public void slideshowRejectsBadInput() throws Exception {
        String dir = tmp.newFolder().getPath(), out = dir + "/out.mp4";
        // count, fps, frames per slide, width, height: each one just outside its range, then odd sides.
        int[][] cases = {{0, 10, 10, 320, 240}, {13, 10, 10, 320, 240}, {1, 5, 10, 320, 240}, {1, 61, 10, 320, 240},
            {1, 10, 0, 320, 240}, {1, 10, 101, 320, 240}, {1, 10, 10, 0, 240}, {1, 10, 10, 320, 0},
            {1, 10, 10, 1922, 240}, {1, 10, 10, 320, 1922}, {1, 10, 10, 320, 241}};
        for (int[] c : cases)
            assertFails(IllegalArgumentException.class, "Invalid video dimensions",
                () -> DeviceVideo.slideshow(dir, out, c[0], c[1], c[2], c[3], c[4]));
        // A missing slide fails (in the host's legacy graphics a missing file decodes as a 100x100 blank).
        assertThrows(IOException.class, () -> DeviceVideo.slideshow(dir, out, 1, 10, 10, 320, 240));
        // Now that frame_00.png exists at 320x240, asking for 160x120 fails on the size check
        // instead of on the missing file.
        slide(new File(dir), 0, Color.RED, 320, 240);
        assertFails(IOException.class, "Slide size", () -> DeviceVideo.slideshow(dir, out, 1, 10, 10, 160, 120));
    }

    @Test(timeout = 60_000)
    public void slideBecomesBt601Yuv() throws Exception {
        File dir = tmp.newFolder();
        slide(dir, 0, Color.rgb(200, 100, 50), 16, 16);
        String out = new File(dir, "out.mp4").getPath();
        // One 16x16 slide shown for one frame decodes to 256 luma bytes, then 64 U bytes and 64 V
        // bytes, 384 in all.
        DeviceVideo.slideshow(dir.getPath(), out, 1, 6, 1, 16, 16);
        // Y = (66 R + 129 G + 25 B + 128 >> 8) + 16, U = (-38 R - 74 G + 112 B + 128 >> 8) + 128, V alike;
        // a flat colour comes through H.264 unchanged.
        byte[] expected = new byte[384];
        // Y for (200, 100, 50): 13200 + 12900 + 1250 + 128 = 27478, which >> 8 gives 107, plus 16
        // gives 123.
        Arrays.fill(expected, 0, 256, (byte) 123);
        // U: -7600 - 7400 + 5600 + 128 = -9272, which >> 8 gives -37 (the shift rounds down), plus
        // 128 gives 91.
        Arrays.fill(expected, 256, 320, (byte) 91);
        // V uses 112 R - 94 G - 18 B: 22400 - 9400 - 900 + 128 = 12228, which >> 8 gives 47, plus
        // 128 gives 175.
        Arrays.fill(expected, 320, 384, (byte) 175);
        // ffmpeg decodes the MP4 to raw planar yuv420p on stdout, and Ffmpeg.run returns those
        // bytes.
        assertArrayEquals(expected, Ffmpeg.run(null, "ffmpeg", "-i", out, "-f", "rawvideo", "-pix_fmt", "yuv420p", "pipe:1"));
    }
}
