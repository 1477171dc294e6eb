/*
 * Tests ScreenFrame's ticketed screen capture. begin() with the user's consent returns a ticket
 * (or -1 while a capture is running) and starts a foreground service; status(id) then moves
 * through "starting" and "capturing" to "ready", "cancelled" or "timeout", and take(id) hands the
 * PNG out once, after which the status reads "idle". Tests start the service by hand from the
 * intent begin() sent, advance the main looper in fake time and sleep real time so the capture
 * thread can finish. unpack is checked on its own for its size limits and for dropping row
 * padding.
 */
package ru.ralmetia.aishrebuild.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Display;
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
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import ru.ralmetia.aishrebuild.stubs.ScreenConsent;

@RunWith(RobolectricTestRunner.class)
public class ScreenFrameTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** ScreenFrame's statics outlive a test in this sandbox: each test starts as a fresh process. */
    @Before
    public void freshProcess() {
        // With the counter back at 0, the first begin() in a test returns ticket 1.
        ReflectionHelpers.setStaticField(ScreenFrame.class, "ticket", 0);
        ReflectionHelpers.setStaticField(ScreenFrame.class, "state", "idle");
    }

    /** begin() with the user's approval from the consent screen. */
    private int begin() {
        // consent() gives the consent request and the ScreenConsent stub returns the approval that
        // begin() needs.
        return ScreenFrame.begin(activity, ScreenConsent.accept(activity, ScreenFrame.consent(activity)));
    }

    /** Runs the service that begin() started, as Android would. */
    private static ServiceController<ScreenFrame> service() {
        // Picks up the intent begin() started and runs the service's create and first start
        // command (flags 0, start id 1).
        return Robolectric.buildService(ScreenFrame.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets up to ms of fake time pass in 100 ms steps, with real time for the capture thread, until id reads until. */
    private static void pass(int ms, int id, String until) throws InterruptedException {
        // Stops early once the status matches; each step is 100 ms of fake time plus 50 ms of real
        // time.
        for (int t = 0; t < ms && !ScreenFrame.status(id).equals(until); t += 100) {
            idle(100);
            Thread.sleep(50);
        }
    }

    private static Intent stopAction(ServiceController<ScreenFrame> service) {
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        // The stop action is the foreground notification's first action; its saved intent is what
        // the service would receive when the user taps it.
        return shadowOf(notice.actions[0].actionIntent).getSavedIntent();
    }

    @Test(timeout = 30000)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void takesOneStillOfTheScreen() throws Exception {
        int id = begin();
        assertEquals(1, id);
        // Before the service runs, the ticket reads "starting"; once it starts it reads
        // "capturing".
        assertEquals("starting", ScreenFrame.status(id));
        ServiceController<ScreenFrame> service = service();
        assertEquals("capturing", ScreenFrame.status(id));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // A second begin() while a capture is running is refused with -1.
        assertEquals(-1, begin());
        pass(8500, id, "ready");
        assertEquals("ready", ScreenFrame.status(id));
        // the 1233x2673 screen scaled to at most 1600 px
        ByteBuffer png = ByteBuffer.wrap(ScreenFrame.take(id));
        assertEquals(0x89504E47, png.getInt());
        // The PNG header stores width at byte 16 and height at byte 20; the 411x891 dp screen at
        // xxhdpi is 1233x2673 px, and scaling its long side to 1600 gives a width of 1233 * 1600 /
        // 2673 = 738.
        assertEquals(738, png.getInt(16));
        assertEquals(1600, png.getInt(20));
        // take() consumes the still, so the ticket returns to "idle".
        assertEquals("idle", ScreenFrame.status(id));
        service.destroy();
        int next = begin();
        // Cancelling a ticket before its service starts marks it cancelled at once.
        ScreenFrame.cancel(activity, next);
        assertEquals("cancelled", ScreenFrame.status(next));
    }

    @Test(timeout = 30000)
    public void stopActionEndsOnlyItsOwnTicket() throws Exception {
        int first = begin();
        ServiceController<ScreenFrame> service = service();
        Intent firstStop = stopAction(service);
        // Delivers the first ticket's stop intent as a second start command.
        service.get().onStartCommand(firstStop, 0, 2);
        assertEquals("cancelled", ScreenFrame.status(first));
        service.destroy();
        int second = begin();
        service = service();
        // The old stop intent reaches the service again but must leave the second ticket
        // capturing.
        service.get().onStartCommand(firstStop, 0, 2);
        assertEquals("capturing", ScreenFrame.status(second));
        service.get().onStartCommand(stopAction(service), 0, 3);
        assertEquals("cancelled", ScreenFrame.status(second));
        service.destroy();
    }

    @Test(timeout = 30000)
    public void cancelRightAfterBeginLetsTheServiceEnterForegroundBeforeItStops() {
        int id = begin();
        ScreenFrame.cancel(activity, id);
        // No stop request is sent while the service has not yet started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        ServiceController<ScreenFrame> service = service();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Once started, the service still enters the foreground and then stops itself, leaving the
        // ticket cancelled.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("cancelled", ScreenFrame.status(id));
    }

    @Test(timeout = 30000)
    public void timesOutAfter9sWithoutFrameAndDropsStillUntakenFor30s() throws Exception {
        ShadowDisplay screen = shadowOf(ShadowDisplay.getDefaultDisplay());
        // With the display off no frame arrives, so only the timeout can end the capture.
        screen.setState(Display.STATE_OFF);
        int id = begin();
        ServiceController<ScreenFrame> service = service();
        // At 8.9 s the ticket is still capturing; 200 ms more pushes it past 9 s to "timeout".
        idle(8900);
        Thread.sleep(100);
        assertEquals("capturing", ScreenFrame.status(id));
        pass(200, id, "timeout");
        assertEquals("timeout", ScreenFrame.status(id));
        service.destroy();
        screen.setState(Display.STATE_ON);
        id = begin();
        service = service();
        pass(8500, id, "ready");
        // A ready still survives 29.8 s untaken and is gone by 30.1 s, after which take() returns
        // null.
        idle(29_800);
        assertEquals("ready", ScreenFrame.status(id));
        idle(300);
        assertEquals("timeout", ScreenFrame.status(id));
        assertNull(ScreenFrame.take(id));
        service.destroy();
    }

    @Test
    public void unpackChecksLimitsAndDropsRowPadding() {
        // 2x2 pixels in rows of 12 bytes, the last row without its padding
        byte[] rows = new byte[20];
        // Bytes 0 to 7 are row 0's two pixels (1 to 8), bytes 8 to 11 are zero padding, and bytes
        // 12 to 19 are row 1 (13 to 20) with no padding after it.
        for (int i = 0; i < 20; i++) rows[i] = (byte) (i < 8 || i > 11 ? i + 1 : 0);
        ByteBuffer packed = ByteBuffer.allocate(16);
        // Arguments are width, height, row stride in bytes and the pixel buffer; copying the
        // bitmap back out gives 16 packed bytes with the padding gone.
        ScreenFrame.unpack(2, 2, 12, ByteBuffer.wrap(rows)).copyPixelsToBuffer(packed);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 13, 14, 15, 16, 17, 18, 19, 20}, packed.array());
        ByteBuffer big = ByteBuffer.allocate(6404);
        // A width of 1600 with stride 6400 = 1600 * 4 is accepted, so 1600 is within the limit.
        assertEquals(1600, ScreenFrame.unpack(1600, 1, 6400, big).getWidth());
        // Rejected: width 0, width 1601, height 1601, a stride of 7 below the 8 bytes two pixels
        // need, and a 19-byte buffer one short of the 12 + 8 two padded rows need. A fourth entry
        // picks the buffer length from rows; otherwise the 6404-byte buffer is used, which is
        // large enough for the 1601 cases.
        for (int[] bad : new int[][] {{0, 1, 8}, {1601, 1, 6404}, {1, 1601, 4}, {2, 2, 7}, {2, 2, 12, 19}}) {
            ByteBuffer pixels = bad.length > 3 ? ByteBuffer.wrap(rows, 0, bad[3]) : big;
            assertThrows(IllegalArgumentException.class, () -> ScreenFrame.unpack(bad[0], bad[1], bad[2], pixels));
        }
    }
}
