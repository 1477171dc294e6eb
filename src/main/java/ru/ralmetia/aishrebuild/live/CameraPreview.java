/*
 * Streams the back camera into a YUV ImageReader and keeps at most one pending JPEG frame, which a
 * consumer pulls with take(); if no camera faces back, the first listed camera is used. A
 * UI-thread watchdog in check() opens the camera only once the host window has focus. It shuts
 * everything down when the host is finishing, when the window loses focus, or when take() has not
 * been called for more than 3.5 seconds. Camera setup and frame conversion run on a dedicated
 * handler thread, and each asynchronous step rechecks closed so late work releases what it was
 * handed. Any error sets failed and closes, which stopped() reports.
 */
package ru.ralmetia.aishrebuild.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

public final class CameraPreview {
    private final Activity host;
    private final HandlerThread cameraThread = new HandlerThread("Aish camera");
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Handler workerHandler;
    private final long createdTime = SystemClock.elapsedRealtime();

    /**
     * Refreshed by every take(). check() closes the preview once it is more than 3500 ms old, so
     * the consumer must keep polling for the camera to stay open.
     */
    private volatile long heartbeat = SystemClock.elapsedRealtime();
    private volatile boolean closed;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * Single-slot mailbox: receive() fills it only while it is empty, and take() empties it.
     * Frames produced while one is still unclaimed are dropped, not queued.
     */
    private volatile byte[] latestJpeg;
    private volatile boolean failed;
    private long lastFrameTime;
    private int rotation;
    private boolean started;

    /**
     * Starts the worker thread and schedules the first check on the main looper. The camera itself
     * is opened later from check, not here.
     */
    public CameraPreview(Activity host) {
        this.host = host;
        cameraThread.start();
        workerHandler = new Handler(cameraThread.getLooper());
        uiHandler.post(this::check);
    }

    /**
     * Reschedules itself every 200 ms while healthy. A stale heartbeat, or a destroyed or
     * finishing host, always closes the preview and takes precedence over the focus handling
     * below.
     */
    private void check() {
        if (closed) return;
        long now = SystemClock.elapsedRealtime();
        if (now - heartbeat > 3500L || host.isDestroyed() || host.isFinishing()) {
            close();
            return;
        }
        if (!host.hasWindowFocus()) {
            // before the camera has started, wait a short while for the window to gain focus
            if (!started && now - createdTime < 2000L) {
                uiHandler.postDelayed(this::check, 80L);
            } else {
                // After the camera has started, or once the 2000 ms grace period has passed,
                // losing focus is final and the preview closes rather than pausing.
                close();
            }
            return;
        }
        // The started flag makes sure open is posted only once, even though check keeps running.
        if (!started) {
            started = true;
            workerHandler.post(this::open);
        }
        uiHandler.postDelayed(this::check, 200L);
    }

    private void open() {
        if (closed) return;
        try {
            CameraManager cameraManager = (CameraManager) host.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            // The first id becomes the fallback, and the first back-facing id replaces it and ends
            // the search. For example, with ids "1" (front) then "0" (back), cameraId goes "1" and
            // then "0".
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics cam = cameraManager.getCameraCharacteristics(id);
                if (cameraId == null) cameraId = id;
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(cam.get(CameraCharacteristics.LENS_FACING))) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                fail();
                return;
            }
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            Size imageSize = null;
            StreamConfigurationMap streamConfigurations = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Keeps the largest even-sized YUV output at or below 1228800 pixels. For example,
            // with 1920×1080 (2073600, too large), 1280×720 (921600) and 640×480 (307200), the
            // result is 1280×720. If nothing fits, fail() is called.
            for (Size size : streamConfigurations.getOutputSizes(ImageFormat.YUV_420_888)) {
                int width = size.getWidth();
                int height = size.getHeight();
                // Odd sizes are skipped because receive halves the width and height for the chroma
                // planes and sizes its buffer as width*height*3/2.
                if (width % 2 != 0 || height % 2 != 0) continue;
                long pixels = (long) width * height;
                if (pixels <= 1228800L
                        && (imageSize == null || pixels > (long) imageSize.getWidth() * imageSize.getHeight())) {
                    imageSize = size;
                }
            }
            if (imageSize == null) {
                fail();
                return;
            }
            boolean frontCamera = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
                    .equals(cameraCharacteristics.get(CameraCharacteristics.LENS_FACING));
            // The rotation index times 90 gives degrees. A front camera adds this to the sensor
            // orientation and a back camera subtracts it, and adding 360 keeps the sum
            // non-negative before the modulo. For example, a back sensor at 90 with the display at
            // index 1 gives (90−90+360)%360 = 0. The frames themselves are never rotated, because
            // this value is only exposed through rotation().
            int displayRotation = host.getDisplay().getRotation() * 90;
            rotation = (cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
                    + (frontCamera ? displayRotation : -displayRotation) + 360) % 360;
            // The reader holds up to 3 images, and receive always takes the latest and discards
            // older ones.
            imageReader = ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.YUV_420_888, 3);
            imageReader.setOnImageAvailableListener(this::receive, workerHandler);
            // close() posts its cleanup to this same worker thread. That cleanup therefore runs
            // after open returns and still releases the reader created above.
            if (closed) return;
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // onOpened runs on the UI handler and hands the device to the worker. If the
                    // preview is closed, the window is unfocused, or the post fails, no field
                    // holds the device yet, so it is closed right here.
                    if (closed || !host.hasWindowFocus() || !workerHandler.post(() -> configure(opened))) {
                        opened.close();
                        close();
                    }
                }

                // The device is stored on the worker thread, where close() also runs its cleanup.
                // Either that cleanup closes the device, or the closed check here does.
                private void configure(CameraDevice opened) {
                    if (closed) {
                        opened.close();
                        return;
                    }
                    cameraDevice = opened;
                    try {
                        opened.createCaptureSession(Collections.singletonList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                if (closed) {
                                    session.close();
                                    return;
                                }
                                captureSession = session;
                                try {
                                    CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    request.addTarget(imageReader.getSurface());
                                    // The repeating preview request keeps feeding the reader until
                                    // the session is closed. Errors during streaming reach onError
                                    // or onDisconnected instead.
                                    session.setRepeatingRequest(request.build(), null, workerHandler);
                                } catch (Exception e) {
                                    fail();
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                session.close();
                                fail();
                            }
                        }, workerHandler);
                    } catch (Exception e) {
                        fail();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice opened) {
                    opened.close();
                    fail();
                }

                @Override
                public void onError(CameraDevice opened, int error) {
                    opened.close();
                    fail();
                }
            }, uiHandler);
        } catch (Exception e) {
            fail();
        }
    }

    private void receive(ImageReader reader) {
        if (closed) return;
        // Try-with-resources returns every image to the reader. A frame is encoded only when the
        // slot is empty and at least 120 ms have passed since the last one, which gives at most
        // about 8 frames per second.
        try (Image image = reader.acquireLatestImage()) {
            long now = SystemClock.elapsedRealtime();
            if (image == null || latestJpeg != null || now - lastFrameTime < 120L) return;
            lastFrameTime = now;
            int width = image.getWidth();
            int height = image.getHeight();
            // The NV21 buffer holds width*height luma bytes followed by half as many interleaved
            // chroma bytes. For 640×480 that is 307200 + 153600 = 460800 bytes.
            byte[] nv21 = new byte[width * height * 3 / 2];
            Image.Plane[] planes = image.getPlanes();
            // The chroma planes are copied at half the rows and columns with an output stride of
            // 2, so V and U interleave. For 640×480, each chroma plane is 240 rows × 320 columns,
            // with V starting at 307200 and U at 307201.
            for (int i = 0; i < 3; i++) {
                Image.Plane plane = planes[i];
                int scale = i == 0 ? 1 : 2;
                // NV21: Y plane first, then V and U interleaved (V at even, U at odd offsets)
                copyPlane(plane.getBuffer(), height / scale, width / scale, plane.getRowStride(), plane.getPixelStride(),
                        nv21, i == 0 ? 0 : i == 1 ? width * height + 1 : width * height, scale);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Encodes the full frame at quality 87. If compressToJpeg returns false, the preview
            // fails instead of publishing.
            if (!new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 87, output)) {
                fail();
                return;
            }
            // The closed recheck stops a frame that finished encoding after close() from refilling
            // the slot that close() cleared.
            if (!closed) latestJpeg = output.toByteArray();
        } catch (RuntimeException ignored) {
            // Any runtime exception during acquisition or conversion is treated as a failure of
            // the whole preview.
            fail();
        }
    }

    /**
     * Copies a rows × columns grid out of a camera plane. Row stride is the byte distance between
     * row starts and pixel stride the distance between samples, and each sample is written
     * outputStride bytes apart. Offsets are relative to the buffer position at entry. Only columns
     * samples are read per row, so row padding is never touched, even a short last row. For
     * example, with pixelStride 2 and rowStride 640, row 1 reads base+640, base+642, and so on.
     */
    public static void copyPlane(ByteBuffer buffer, int rows, int columns, int rowStride, int pixelStride,
                                 byte[] output, int outputOffset, int outputStride) {
        int base = buffer.position();
        for (int row = 0, inputOffset = base; row < rows; row++, inputOffset += rowStride) {
            // The bulk path moves the buffer position, which is harmless because each row
            // repositions from the base captured above. The per-sample path uses absolute reads.
            if (outputStride == 1 && pixelStride == 1) {
                buffer.position(inputOffset);
                buffer.get(output, outputOffset, columns);
                outputOffset += columns;
                continue;
            }
            for (int column = 0, offset = inputOffset; column < columns; column++, outputOffset += outputStride, offset += pixelStride) {
                output[outputOffset] = buffer.get(offset);
            }
        }
    }

    /**
     * failed is never cleared. close() ignores repeat calls, so fail() may run from several
     * callbacks.
     */
    private void fail() {
        failed = true;
        close();
    }

    public boolean stopped() {
        return closed || failed;
    }

    public int rotation() {
        return rotation;
    }

    /**
     * Returns each frame at most once and returns null when no new frame has arrived. Every call
     * also acts as the keep-alive for the watchdog. It is synchronized with close(), so a frame is
     * never handed out after close() has run.
     */
    public synchronized byte[] take() {
        if (closed) return null;
        heartbeat = SystemClock.elapsedRealtime();
        byte[] frame = latestJpeg;
        latestJpeg = null;
        return frame;
    }

    /**
     * Can be called from any thread and more than once. The session, device and reader are
     * released in that order on the worker thread, after any camera work already queued there, and
     * then the thread quits.
     */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        latestJpeg = null;
        workerHandler.post(() -> {
            if (captureSession != null) captureSession.close();
            if (cameraDevice != null) cameraDevice.close();
            if (imageReader != null) imageReader.close();
            cameraThread.quitSafely();
        });
    }
}
