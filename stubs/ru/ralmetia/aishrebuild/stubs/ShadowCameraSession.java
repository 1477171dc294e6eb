// Stands in for the camera's streaming: once a repeating request is set, the session keeps sending
// frames of a moving colour-bar scene into the request's target surfaces until it closes.
package ru.ralmetia.aishrebuild.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    private static final int[] BARS = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000};

    private volatile boolean closed;
    /** Numbers the repeating requests: a newer one replaces the one streaming. */
    private volatile int sequence;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        List<Surface> targets = new ArrayList<>(request.getTargets());
        Handler frames = handler != null ? handler : new Handler(Looper.myLooper());
        int id = ++sequence;
        frames.post(new Runnable() {
            private int frame;

            @Override
            public void run() {
                if (closed || id != sequence) return;
                int shift = frame++ * 8;
                for (Surface target : targets) ShadowReaderImage.queue(target, (width, height) -> bars(width, height, shift));
                // about 30 frames a second; stops by itself once the handler's thread has quit
                frames.postDelayed(this, 33);
            }
        });
        return id;
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }

    /** Eight vertical colour bars sliding sideways by shift pixels. */
    static int[] bars(int width, int height, int shift) {
        int[] pixels = new int[width * height];
        for (int col = 0; col < width; col++) {
            int colour = BARS[(col + shift) % width * BARS.length / width];
            for (int row = 0; row < height; row++) pixels[row * width + col] = colour;
        }
        return pixels;
    }
}
