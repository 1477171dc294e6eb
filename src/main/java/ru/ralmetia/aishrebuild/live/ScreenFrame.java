/*
 * Foreground service that captures one still of the screen through MediaProjection and returns it
 * as PNG bytes. Callers use the static methods: consent() gets the system permission intent,
 * begin() issues a ticket and starts the service, status() and take() poll for that ticket, and
 * cancel() invalidates it. The shared ticket, state and result are guarded by the class lock. Each
 * instance records the ticket it accepted, so a stale instance or stale request cannot overwrite a
 * newer outcome. Setup and frame handling run on a private handler thread, and finish() settles a
 * single outcome and tears everything down.
 */
package ru.ralmetia.aishrebuild.live;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class ScreenFrame extends Service {
    private static final String CHANNEL = "aish_still";
    private static final int NOTICE = 31971;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Increases on every begin and cancel. status and take answer for the current ticket only, so
     * older ids see "cancelled" or null.
     */
    private static int ticket;
    /**
     * Moves from "idle" to "starting" to "capturing", and then to one outcome: "ready",
     * "cancelled", "timeout" or "error".
     */
    private static String state = "idle";
    private static byte[] result;

    private final MediaProjection.Callback callback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            finish("cancelled", null);
        }
    };

    private MediaProjection projection;
    private HandlerThread thread;
    private Handler worker;
    private ImageReader reader;
    private VirtualDisplay display;
    /**
     * Set once by finish, a stop request or onDestroy. Every later callback returns early, so only
     * the first outcome counts.
     */
    private volatile boolean stopping;
    /**
     * The ticket this instance accepted in onStartCommand. It is compared with ticket before
     * shared state is written.
     */
    private int owner;

    public static Intent consent(Activity activity) {
        return activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
    }

    /**
     * Returns -1 while another capture is starting or capturing. For example, the first begin
     * returns 1, and a second call during capture returns -1 with the ticket still at 1. If
     * starting the service throws, the new id is still returned, and status reports "error".
     */
    public static synchronized int begin(Activity activity, Intent approval) {
        if (state.equals("starting") || state.equals("capturing")) return -1;
        result = null;
        state = "starting";
        int id = ++ticket;
        try {
            activity.startForegroundService(new Intent(activity, ScreenFrame.class)
                    .putExtra("id", id).putExtra("approval", approval));
        } catch (RuntimeException ignored) {
            state = "error";
        }
        return id;
    }

    public static synchronized String status(int id) {
        return id == ticket ? state : "cancelled";
    }

    /**
     * Succeeds once per ready capture: it hands over the PNG and resets the state to idle, so a
     * second call returns null.
     */
    public static synchronized byte[] take(int id) {
        if (id != ticket || !"ready".equals(state)) return null;
        byte[] png = result;
        result = null;
        state = "idle";
        return png;
    }

    /**
     * Bumping the ticket means the running instance no longer owns the current ticket, so its
     * later finish leaves the shared state alone. Outdated ids are ignored. A service that is still
     * starting is not stopped here: it gets the stale ticket, enters foreground mode and stops itself.
     */
    public static synchronized void cancel(Activity activity, int id) {
        if (id != ticket) return;
        boolean starting = state.equals("starting");
        ticket++;
        result = null;
        state = "idle";
        if (!starting) activity.stopService(new Intent(activity, ScreenFrame.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || "stop".equals(intent.getAction())) {
            // A stop carrying another id is ignored while a capture thread exists, so a leftover
            // action from an older notification cannot end a newer capture.
            if (intent != null && thread != null && intent.getIntExtra("id", -1) != owner) return START_NOT_STICKY;
            stopping = true;
            synchronized (ScreenFrame.class) { if (owner == ticket) { state = "cancelled"; result = null; } }
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        int id = intent.getIntExtra("id", -1);
        synchronized (ScreenFrame.class) {
            // Accepts only the current ticket, only while it is still "starting", and only if this
            // instance is idle. A rejected start stops the service only when nothing runs in it,
            // after entering foreground mode as the foreground start requires, and only if no later
            // start is pending. If the current ticket reaches an instance busy with another id, that
            // ticket is set to "error" so its caller stops waiting.
            if (id != ticket || !"starting".equals(state) || thread != null) {
                if (thread == null) {
                    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                            CHANNEL, "Выбор снимка", NotificationManager.IMPORTANCE_LOW));
                    startForeground(NOTICE, new Notification.Builder(this, CHANNEL)
                            .setSmallIcon(android.R.drawable.ic_menu_camera).build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                    stopSelf(startId);
                }
                if (ticket == id && thread != null && id != owner) state = "error";
                return START_NOT_STICKY;
            }
            owner = id;
            state = "capturing";
        }
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Выбор снимка", NotificationManager.IMPORTANCE_LOW));
            Intent cancel = new Intent(this, ScreenFrame.class).setAction("stop").putExtra("id", id);
            // Using the ticket as the request code gives each capture its own one-shot cancel
            // intent.
            PendingIntent stop = PendingIntent.getService(this, id, cancel,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // Foreground mode with the media-projection type is entered here, before prepare
            // obtains the projection on the worker.
            startForeground(NOTICE, new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentTitle("Aish · один снимок экрана")
                    .setContentText("Показать снимок в Aish без отправки")
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "Отмена", stop).build())
                    .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            thread = new HandlerThread("Aish still");
            thread.start();
            worker = new Handler(thread.getLooper());
            Intent approval = intent.getParcelableExtra("approval");
            worker.post(() -> prepare(approval));
            // Overall limit of 9000 ms. It has no effect if another outcome arrived first, because
            // of the stopping guard in finish.
            worker.postDelayed(() -> finish("timeout", null), 9000L);
        } catch (RuntimeException ignored) {
            finish("error", null);
        }
        return START_NOT_STICKY;
    }

    private void prepare(Intent approval) {
        if (stopping) return;
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Scales the longest side down to at most 1600 px, never up, and keeps each side at
            // least 2 px. For example, 1080×2400 gives a scale of 0.667 and a size of 720×1600,
            // which matches the 1600 limit in unpack.
            float scale = Math.min(1f, 1600f / Math.max(metrics.widthPixels, metrics.heightPixels));
            int width = Math.max(2, Math.round(metrics.widthPixels * scale));
            int height = Math.max(2, Math.round(metrics.heightPixels * scale));
            projection = getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, approval);
            projection.registerCallback(callback, worker);
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
            // The virtual display is created 1200 ms after the projection, and only if nothing has
            // stopped the capture by then. The first frame that arrives after that becomes the
            // result.
            worker.postDelayed(() -> {
                if (stopping) return;
                try {
                    reader.setOnImageAvailableListener(this::capture, worker);
                    display = projection.createVirtualDisplay("Aish still", width, height, metrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, worker);
                    if (display == null) finish("error", null);
                } catch (RuntimeException ignored) {
                    finish("error", null);
                }
            }, 1200);
        } catch (RuntimeException ignored) {
            finish("error", null);
        }
    }

    /**
     * Only the first available frame is used, because finish sets stopping. The frame needs 4
     * bytes per pixel, and the bitmap is recycled even when PNG encoding fails.
     */
    private void capture(ImageReader images) {
        if (stopping) return;
        byte[] png;
        try (Image frame = images.acquireLatestImage()) {
            if (frame == null) return;
            Image.Plane plane = frame.getPlanes()[0];
            if (plane.getPixelStride() != 4) throw new IllegalStateException();
            Bitmap source = unpack(frame.getWidth(), frame.getHeight(), plane.getRowStride(), plane.getBuffer());
            try {
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                if (!source.compress(Bitmap.CompressFormat.PNG, 100, copy)) throw new IllegalStateException();
                png = copy.toByteArray();
            } finally {
                source.recycle();
            }
        } catch (RuntimeException ignored) {
            finish("error", null);
            return;
        }
        finish("ready", png);
    }

    /**
     * Accepts sizes from 1 to 1600 and a stride of at least width*4. The buffer must hold every
     * full row except the last, which may lack padding. For example, width 720, height 1600 and
     * stride 2944 need 2944*1599 + 2880 = 4710336 bytes.
     */
    public static Bitmap unpack(int width, int height, int rowStride, ByteBuffer pixels) {
        if (width <= 0 || height <= 0 || width > 1600 || height > 1600
                || rowStride < width * 4 || pixels.remaining() < (long) rowStride * (height - 1) + width * 4L) {
            throw new IllegalArgumentException("Invalid screen buffer");
        }
        // Duplicating leaves the caller's position and limit unchanged. Each row's limit ends at
        // its pixel data, so put copies exactly width*4 bytes and drops the padding.
        ByteBuffer input = pixels.duplicate();
        int base = input.position();
        ByteBuffer packed = ByteBuffer.allocateDirect(width * height * 4);
        for (int row = 0; row < height; row++) {
            int start = base + rowStride * row;
            input.limit(start + width * 4).position(start);
            packed.put(input);
        }
        // The buffer is rewound because copyPixelsFromBuffer reads from the current position.
        packed.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(packed);
        return bitmap;
    }

    /**
     * The first call wins. Capture resources are closed on the calling thread. The outcome is
     * published only while this instance owns the current ticket in "capturing". A ready PNG turns
     * into "timeout" if nobody takes it within 30 s.
     */
    private void finish(String outcome, byte[] png) {
        if (stopping) return;
        stopping = true;
        closeCapture();
        synchronized (ScreenFrame.class) {
            if (owner == ticket && "capturing".equals(state)) {
                state = outcome;
                result = png;
                if (png != null) {
                    int expected = owner;
                    MAIN.postDelayed(() -> { synchronized (ScreenFrame.class) {
                        if (ticket == expected && "ready".equals(state)) { result = null; state = "timeout"; }
                    }}, 30_000);
                }
            }
        }
        MAIN.post(this::stopSelf);
    }

    private void closeCapture() {
        if (display != null) { display.release(); display = null; }
        if (reader != null) { reader.close(); reader = null; }
        if (projection != null) {
            projection.unregisterCallback(callback);
            try { projection.stop(); } catch (RuntimeException ignored) {}
            projection = null;
        }
    }

    @Override
    public void onDestroy() {
        stopping = true;
        // Destruction in the middle of a capture counts as a cancel. Pending worker tasks, such as
        // the timeout and the delayed display setup, are dropped, while the posted closeCapture
        // still runs before quitSafely ends the thread.
        synchronized (ScreenFrame.class) { if (ticket == owner && "capturing".equals(state)) state = "cancelled"; }
        if (worker != null) { worker.removeCallbacksAndMessages(null); worker.post(this::closeCapture); thread.quitSafely(); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
