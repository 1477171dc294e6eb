// Stands in for the platform's native YUV-to-JPEG encoder behind YuvImage.compressToJpeg: converts
// the NV21 bytes to RGB and lets Bitmap.compress write the JPEG.
package ru.ralmetia.aishrebuild.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) return false;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                float y = yuv[offsets[0] + row * strides[0] + col] & 255;
                // NV21 chroma: one V, U pair for each 2x2 block, V first
                int at = offsets[1] + row / 2 * strides[1] + (col & ~1);
                float v = (yuv[at] & 255) - 128f, u = (yuv[at + 1] & 255) - 128f;
                argb[row * width + col] = 0xFF000000 | clamp(y + 1.402f * v) << 16
                        | clamp(y - 0.344136f * u - 0.714136f * v) << 8 | clamp(y + 1.772f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            bitmap.recycle();
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
