// Stands in for the graphics buffers behind ImageReader images: a producer queues a picture into a
// reader's surface, and each acquired image carries it in planes laid out as a device gives them.
package ru.ralmetia.aishrebuild.stubs;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowReaderImage extends ShadowImageReader.ShadowSurfaceImage {
    /** Draws a picture of the given size as ARGB pixels, row by row. */
    public interface Scene {
        int[] render(int width, int height);
    }

    /** The latest picture queued into each reader's surface. */
    private static final Map<ImageReader, int[]> QUEUED = new WeakHashMap<>();

    @RealObject private Image image;
    private int[] picture;

    /**
     * Renders the scene at the size of the surface's buffers and queues it, which tells the reader an
     * image is available. Returns false for a surface that no ImageReader consumes.
     */
    public static boolean queue(Surface surface, Scene scene) {
        if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) return false;
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
        int[] picture = scene.render(reader.getWidth(), reader.getHeight());
        synchronized (QUEUED) { QUEUED.put(reader, picture); }
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        return true;
    }

    /** Called as the image acquires a buffer: the image keeps the picture queued last. */
    @Override
    public void setTimeStamp(long timestamp) {
        super.setTimeStamp(timestamp);
        synchronized (QUEUED) { picture = QUEUED.get(reader()); }
    }

    private ImageReader reader() {
        return ReflectionHelpers.getField(image, "this$0");
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        int width = image.getWidth(), height = image.getHeight(), format = image.getFormat();
        int[] argb = picture != null ? picture : new int[width * height];
        Object[] planes;
        if (format == ImageFormat.YUV_420_888) {
            // Y rows, then one interleaved U/V area (NV12 order); U and V are views over it with a
            // pixel stride of 2. Rows are padded to 64 bytes and the last row ends at its last sample.
            int stride = (width + 63) & ~63;
            byte[] y = new byte[stride * height];
            byte[] uv = new byte[stride * height / 2];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                    y[row * stride + col] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                    if (row % 2 == 0 && col % 2 == 0) {
                        int at = row / 2 * stride + col;
                        uv[at] = (byte) clamp(Math.round(-0.1687f * r - 0.3313f * g + 0.5f * b + 128));
                        uv[at + 1] = (byte) clamp(Math.round(0.5f * r - 0.4187f * g - 0.0813f * b + 128));
                    }
                }
            }
            int chroma = stride * (height / 2 - 1) + width - 1;
            planes = new Object[] {
                    plane(stride, 1, ByteBuffer.wrap(y, 0, stride * (height - 1) + width).slice()),
                    plane(stride, 2, ByteBuffer.wrap(uv, 0, chroma).slice()),
                    plane(stride, 2, ByteBuffer.wrap(uv, 1, chroma).slice())};
        } else if (format == PixelFormat.RGBA_8888) {
            // One plane of R, G, B, A bytes, rows padded to 64 bytes.
            int stride = (width * 4 + 63) & ~63;
            byte[] rgba = new byte[stride * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col], at = row * stride + col * 4;
                    rgba[at] = (byte) (p >> 16);
                    rgba[at + 1] = (byte) (p >> 8);
                    rgba[at + 2] = (byte) p;
                    rgba[at + 3] = (byte) (p >>> 24);
                }
            }
            planes = new Object[] {plane(stride, 4, ByteBuffer.wrap(rgba, 0, stride * (height - 1) + width * 4).slice())};
        } else {
            throw new UnsupportedOperationException("Image format " + format);
        }
        Object typed = Array.newInstance(planes[0].getClass(), planes.length);
        System.arraycopy(planes, 0, typed, 0, planes.length);
        return typed;
    }

    private Object plane(int rowStride, int pixelStride, ByteBuffer buffer) throws Exception {
        Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false, image.getClass().getClassLoader());
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, rowStride), ClassParameter.from(int.class, pixelStride),
                ClassParameter.from(ByteBuffer.class, buffer));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
