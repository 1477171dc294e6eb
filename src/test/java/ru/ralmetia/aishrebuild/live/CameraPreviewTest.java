package ru.ralmetia.aishrebuild.live;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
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
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private static CameraCharacteristics camera(int facing, int orientation, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int i = 0; i < sizes.length; i += 2) map.addOutputSize(ImageFormat.YUV_420_888, new Size(sizes[i], sizes[i + 1]));
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /** A focused activity whose device lists the cameras in this order. */
    private static ActivityController<Activity> host(CameraCharacteristics... cameras) {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        host.windowFocusChanged(true);
        for (int i = 0; i < cameras.length; i++) shadowOf(host.get().getSystemService(CameraManager.class)).addCamera("c" + i, cameras[i]);
        return host;
    }

    /** Runs the main looper for ms of fake time, polling take() every 50 ms; the first frame or null. */
    private static byte[] poll(CameraPreview preview, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            byte[] frame = preview.take();
            if (frame != null) return frame;
        }
        return null;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test(timeout = 30000)
    public void streamsBackCameraJpegsWhilePolled() throws Exception {
        Activity activity = host(camera(LENS_FACING_FRONT, 270, 640, 480),
                camera(LENS_FACING_BACK, 90, 1920, 1080, 1280, 720, 640, 480)).get();
        CameraPreview preview = new CameraPreview(activity);
        long start = System.currentTimeMillis();
        byte[] jpeg = poll(preview, 3000);
        System.err.println("first frame after " + (System.currentTimeMillis() - start));
        assertEquals(0xFFD8, ByteBuffer.wrap(jpeg).getShort() & 0xFFFF);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(1280, image.getWidth());
        assertEquals(720, image.getHeight());
        for (int x = 0; x < 1280; x += 40) System.err.printf("%06x ", image.getRGB(x, 360) & 0xFFFFFF);
        assertEquals(90, preview.rotation());
        assertFalse(preview.stopped());
        idle(4000);
        assertTrue(preview.stopped());
    }
}
