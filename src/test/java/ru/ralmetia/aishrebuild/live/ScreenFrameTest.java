package ru.ralmetia.aishrebuild.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import ru.ralmetia.aishrebuild.stubs.ScreenConsent;

@RunWith(RobolectricTestRunner.class)
public class ScreenFrameTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** ScreenFrame's statics outlive a test in this sandbox: start each as a fresh process does. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(ScreenFrame.class, "ticket", 0);
        ReflectionHelpers.setStaticField(ScreenFrame.class, "state", "idle");
    }

    /** Runs the service for the capture begin() asked for, as Android would. */
    private ServiceController<ScreenFrame> service() {
        return Robolectric.buildService(ScreenFrame.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Lets ms of fake time pass in 100 ms steps, giving the capture thread real time too. */
    private static void pass(int ms, int id, String until) throws InterruptedException {
        for (int t = 0; t < ms && !ScreenFrame.status(id).equals(until); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test(timeout = 30000)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void takesOneStillOfTheScreen() throws Exception {
        Intent consent = ScreenFrame.consent(activity);
        int id = ScreenFrame.begin(activity, ScreenConsent.accept(activity, consent));
        assertEquals(1, id);
        assertEquals("starting", ScreenFrame.status(id));
        ServiceController<ScreenFrame> service = service();
        assertEquals("capturing", ScreenFrame.status(id));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(-1, ScreenFrame.begin(activity, consent));
        long start = System.currentTimeMillis();
        pass(5000, id, "ready");
        System.err.println("ready after " + (System.currentTimeMillis() - start) + " " + app.getResources().getDisplayMetrics());
        byte[] png = ScreenFrame.take(id);
        assertEquals(0x89504E47, ByteBuffer.wrap(png).getInt());
        assertEquals(738, ByteBuffer.wrap(png).getInt(16));
        assertEquals(1600, ByteBuffer.wrap(png).getInt(20));
        assertEquals("idle", ScreenFrame.status(id));
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
        for (int y = 0; y < 1600; y += 100) System.err.printf("%08x ", image.getRGB(300, y));
        int next = ScreenFrame.begin(activity, ScreenConsent.accept(activity, ScreenFrame.consent(activity)));
        ScreenFrame.cancel(activity, next);
        assertEquals("cancelled", ScreenFrame.status(next));
        service.destroy();
    }
}
