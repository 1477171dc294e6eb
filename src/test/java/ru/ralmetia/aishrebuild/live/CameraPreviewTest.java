/*
 * Tests CameraPreview against cameras described to the shadow camera2 manager: which camera and
 * output size it opens, the rotation it reports, that take() yields JPEG frames of the simulated
 * scene, when it stops on its own, and how copyPlane walks plane strides. camera() builds a
 * camera's characteristics and host() registers cameras with ids "0", "1" and so on, in order, on
 * a focused activity. poll advances fake main-looper time and real time together, so work outside
 * the main looper can also progress.
 */
package ru.ralmetia.aishrebuild.live;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    /**
     * Sizes come in width,height pairs; 1920, 1080, 640, 480 gives two YUV_420_888 output sizes.
     */
    private static CameraCharacteristics camera(int facing, int orientation, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int i = 0; i < sizes.length; i += 2) map.addOutputSize(ImageFormat.YUV_420_888, new Size(sizes[i], sizes[i + 1]));
        shadowOf(c).set(LENS_FACING, facing);
        shadowOf(c).set(SENSOR_ORIENTATION, orientation);
        shadowOf(c).set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /** A focused activity on a device listing just these cameras, in this order. */
    private static ActivityController<Activity> host(CameraCharacteristics... cameras) {
        // Clears cameras from any earlier host so ids start again at "0".
        ShadowCameraManager.reset();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // The window starts focused; the last test shows losing focus stops the preview.
        host.windowFocusChanged(true);
        for (int i = 0; i < cameras.length; i++) shadowOf(host.get().getSystemService(CameraManager.class)).addCamera("" + i, cameras[i]);
        return host;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Polls take() every 50 ms of fake time, for at most ms: the first frame, decoded, or null. */
    private static BufferedImage poll(CameraPreview preview, int ms) throws Exception {
        // Steps of 50 ms, so 3000 ms means at most 60 calls to take().
        for (int t = 0; t < ms; t += 50) {
            idle(50);
            Thread.sleep(50);
            byte[] jpeg = preview.take();
            if (jpeg != null) {
                // A JPEG starts with the bytes FF D8; masking with 0xFFFF turns the signed short
                // into that value.
                assertEquals(0xFFD8, ByteBuffer.wrap(jpeg).getShort() & 0xFFFF);
                return ImageIO.read(new ByteArrayInputStream(jpeg));
            }
        }
        return null;
    }

    private static boolean near(int rgb, int expected) {
        // Compares blue, green and red (shifts 0, 8, 16); any channel off by more than 40 fails,
        // so 0xF0F010 counts as near 0xFFFF00.
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((rgb >> shift & 255) - (expected >> shift & 255)) > 40) return false;
        return true;
    }

    @Test(timeout = 30000)
    public void streamsBackCameraJpegsWhilePolled() throws Exception {
        // The front camera is listed first, yet the back camera is expected to be used.
        CameraPreview preview = new CameraPreview(host(camera(LENS_FACING_FRONT, 270, 640, 480),
                camera(LENS_FACING_BACK, 90, 1920, 1080, 1280, 720, 640, 480)).get());
        BufferedImage frame = poll(preview, 3000);
        // 1920x1080 exceeds the size limit (the next test fails a back camera offering only that
        // size), so 1280x720 is the largest that fits.
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        // the scene's colour bars keep their colours and order: a cyan bar follows each yellow one
        boolean yellowThenCyan = false;
        // Scans the middle row; x stops at 1119 so x + 160 stays inside the 1280-pixel width.
        for (int x = 0; x < 1120; x++) yellowThenCyan |= near(frame.getRGB(x, 360), 0xFFFF00) && near(frame.getRGB(x + 160, 360), 0x00FFFF);
        assertTrue(yellowThenCyan);
        // With the display unrotated, the back camera's sensor orientation of 90 is reported as
        // is.
        assertEquals(90, preview.rotation());
        assertFalse(preview.stopped());
        // Four seconds with no take() is enough for the preview to stop itself.
        idle(4000);
        assertTrue(preview.stopped());
    }

    @Test(timeout = 30000)
    public void usesFirstCameraWithoutBackOneAndLargestEvenSizeInLimit() throws Exception {
        // No back camera, so the first camera is used: 1280x1080 is over the limit that kept
        // 1280x720, 1279x720 has an odd width, and 960x720 is the largest left.
        ActivityController<Activity> host = host(camera(LENS_FACING_FRONT, 270, 1280, 1080, 1279, 720, 960, 720, 640, 480),
                camera(LENS_FACING_FRONT, 90, 800, 600));
        // A front sensor at 270 with the display at 270 gives (270 + 270) % 360 = 180.
        shadowOf(host.get().getDisplay()).setRotation(Surface.ROTATION_270);
        CameraPreview preview = new CameraPreview(host.get());
        assertEquals(960, poll(preview, 3000).getWidth());
        assertEquals(180, preview.rotation());
        preview.close();
        // the first back camera, if its sizes are too large, or no camera at all fails the preview
        for (int i = 0; i < 2; i++) {
            // First pass: the first back camera has only a too-large size and the second back
            // camera is not used instead; second pass: no camera at all.
            CameraPreview failing = new CameraPreview((i == 0
                    ? host(camera(LENS_FACING_BACK, 90, 1920, 1080), camera(LENS_FACING_BACK, 90, 640, 480)) : host()).get());
            assertNull(poll(failing, 500));
            assertTrue(failing.stopped());
        }
    }

    @Test(timeout = 30000)
    public void closesWhenPollingStopsFocusGoesOrHostFinishes() throws Exception {
        ActivityController<Activity> host = host(camera(LENS_FACING_BACK, 90, 640, 480));
        CameraPreview preview = new CameraPreview(host.get());
        assertNotNull(poll(preview, 3000));
        // After the last take(), 3400 ms of fake time leaves the preview running and 3700 ms stops
        // it.
        idle(3400);
        assertFalse(preview.stopped());
        idle(300);
        assertTrue(preview.stopped());
        // A stopped preview has no frame to give.
        assertNull(preview.take());

        preview = new CameraPreview(host.get());
        assertNotNull(poll(preview, 3000));
        // Losing window focus stops the preview within 300 ms.
        host.windowFocusChanged(false);
        idle(300);
        assertTrue(preview.stopped());

        // Focus is restored so the third preview starts on a focused window.
        host.windowFocusChanged(true);
        preview = new CameraPreview(host.get());
        assertNotNull(poll(preview, 3000));
        // Finishing the host activity also stops the preview.
        host.get().finish();
        idle(300);
        assertTrue(preview.stopped());
    }

    @Test
    public void copyPlaneFollowsStridesFromTheBufferPosition() {
        // chroma: 2 rows of 3 samples, pixel stride 2, row stride 8, from position 1 to the last sample
        ByteBuffer chroma = ByteBuffer.wrap(new byte[] {9, 1, 0, 2, 0, 3, 0, 0, 0, 4, 0, 5, 0, 6}).position(1);
        byte[] out = new byte[13];
        // Reads from position 1 with row stride 8 and pixel stride 2: row 0 gives indices 1, 3, 5
        // (1, 2, 3) and row 1 gives 9, 11, 13 (4, 5, 6); output starts at index 1 with step 2, so
        // the last write lands at 11.
        CameraPreview.copyPlane(chroma, 2, 3, 8, 2, out, 1, 2);
        assertArrayEquals(new byte[] {0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0}, out);
        // luma: whole rows copied, padding left out
        out = new byte[4];
        // From position 1 with row stride 4: row 0 reads 1 and 2, row 1 starts at 5 and reads 3
        // and 4, so the two 9s between rows are skipped.
        CameraPreview.copyPlane(ByteBuffer.wrap(new byte[] {9, 1, 2, 9, 9, 3, 4}).position(1), 2, 2, 4, 1, out, 0, 1);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, out);
    }
}
