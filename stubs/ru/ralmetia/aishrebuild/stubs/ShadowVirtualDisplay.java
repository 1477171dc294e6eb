// Stands in for the display compositor behind a mirroring virtual display: once created, it puts a
// frame of the screen (a status bar over colour bands) into its surface, while the screen is on.
package ru.ralmetia.aishrebuild.stubs;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
    private static final int[] BANDS = {0xFFFAFAFA, 0xFF1A73E8, 0xFF34A853, 0xFFFBBC04};

    @RealObject private VirtualDisplay display;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, this.display,
                ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
        Display screen = global.getRealDisplay(Display.DEFAULT_DISPLAY);
        if (surface != null && screen.getState() == Display.STATE_ON) ShadowReaderImage.queue(surface, ShadowVirtualDisplay::screen);
    }

    /** The screen scaled to the given size: a dark status bar on top of four horizontal bands. */
    static int[] screen(int width, int height) {
        int[] pixels = new int[width * height];
        int bar = Math.max(1, height / 25);
        for (int row = 0; row < height; row++) {
            int colour = row < bar ? 0xFF202124 : BANDS[(row - bar) * BANDS.length / (height - bar)];
            Arrays.fill(pixels, row * width, (row + 1) * width, colour);
        }
        return pixels;
    }
}
