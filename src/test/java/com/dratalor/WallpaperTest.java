/*
 * Binds the wallpaper engine to WallpaperHost's bitmap surface and checks the drawn frames pixel
 * by pixel: background, tinted dial, date box and text, and hands at the current time. dial and
 * dateBox turn a clock's place and diameter into a pixel to sample, and assertTinted predicts the
 * blended dial colour; SettingsTest reuses all three. Other checks cover one redraw per 150 ms, no
 * redraws while hidden or after the surface is destroyed, and preference changes being picked up
 * whether visible or hidden. The last test checks that the background follows the launcher's
 * offset.
 */
package com.dratalor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

/** The wallpaper engine of the app under test (paid or free, by module), drawing into a bitmap surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * The default background's top-left pixel.
     */
    static final int MATERIAL1 = 0xFF1E88E5;

    WallpaperHost host;

    @Before
    public void bind() throws Exception {
        host = new WallpaperHost();
    }

    static void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The clock of diameter d at (x, y) in frame f: a point of its dial that no hand reaches. */
    static int dial(Bitmap f, int x, int y, int d) {
        // For x 10, y 20, d 200 this reads (16, 120), just inside the dial's left edge at
        // mid-height.
        return f.getPixel(x + d / 40 + 1, y + d / 2);
    }

    /** The date box's corner, right of and below the text, beyond the hands. */
    static int dateBox(Bitmap f, int x, int y, int d) {
        // For x 10, y 20, d 200 this reads (233, 178).
        return f.getPixel(x + d / 3 + 157, y + d * 3 / 4 + 8);
    }

    static void assertTinted(int expected, int pixel) {
        // the tint at alpha 200 over the light dial
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 give blue, green and red; alpha is not checked. For pure red, the
            // red channel is 200 + 48 = 248 and the other two are 48.
            int want = (expected >> shift & 0xFF) * 200 / 255 + 0xE0 * 55 / 255;
            // A delta of 3 allows for rounding in the blend.
            assertEquals("tint " + Integer.toHexString(pixel), want, pixel >> shift & 0xFF, 3);
        }
    }

    @Test
    public void drawsBackgroundTintedClockDateAndHandsEvery150ms() {
        host.settings.edit().putString("color", "#FF0000").commit();
        int x = host.width / 4, y = host.height / 2 - host.width / 4, d = host.width / 2;
        // The time is taken before the first frame so that the hand angles can be predicted.
        Calendar now = Calendar.getInstance();
        Bitmap f = host.show();

        assertEquals(MATERIAL1, f.getPixel(2, 2));
        assertTinted(Color.RED, dial(f, x, y, d));
        assertEquals(Color.RED, dateBox(f, x, y, d));
        boolean text = false;
        // Looks for any white pixel along a 90-pixel row above the date box.
        for (int px = x + d / 3 + 60; px < x + d / 3 + 150; px++)
            text |= f.getPixel(px, y + d * 3 / 4 - 12) == Color.WHITE;
        assertTrue("date text in white", text);
        // The hands are sampled at 70% and 50% of r, the radius less an eighth of the diameter.
        int cx = x + d / 2, cy = y + d / 2, r = d / 2 - d / 8;
        // 6° per minute, less 90° so that 0 points up: minute 15 gives 0 rad, pointing right.
        double minute = Math.toRadians(now.get(Calendar.MINUTE) * 6 - 90);
        // 30° per hour on the 12-hour clock, plus the fraction of the hour the minutes make.
        double hour = Math.toRadians((now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) / 60f) * 30 - 90);
        assertEquals("minute hand", Color.WHITE, f.getPixel(cx + (int) (r * .7 * Math.cos(minute)), cy + (int) (r * .7 * Math.sin(minute))));
        assertEquals("hour hand", Color.WHITE, f.getPixel(cx + (int) (r * .5 * Math.cos(hour)), cy + (int) (r * .5 * Math.sin(hour))));

        // show() draws exactly one frame, and each further 150 ms adds one.
        assertEquals(1, host.frames);
        idle(150);
        assertEquals(2, host.frames);
        host.engine.onVisibilityChanged(false);
        idle(1000);
        assertEquals("no frame while hidden", 2, host.frames);
        // Showing again draws frame 3 at once; once the surface is destroyed, no further frames
        // follow.
        host.show();
        host.engine.onSurfaceDestroyed(host.engine.getSurfaceHolder());
        idle(1000);
        assertEquals("no frame once the surface is gone", 3, host.frames);
    }

    @Test
    public void followsSavedSettingsAtOnceAndAfterBeingHidden() {
        host.show();
        // Committed while visible; the next 150 ms frame already uses the new values.
        host.settings.edit().putInt("x", 10).putInt("y", 20).putInt("size", 200).putString("color", "#00FF00").commit();
        idle(150);
        assertTinted(Color.GREEN, dial(host.frame, 10, 20, 200));
        assertEquals(Color.GREEN, dateBox(host.frame, 10, 20, 200));

        // Size is changed while visible, then again while hidden, so show() must draw from the
        // latest values.
        host.settings.edit().putInt("size", 10).commit();
        host.engine.onVisibilityChanged(false);
        host.settings.edit().putInt("y", 30).putInt("size", 200).putString("color", "#0000FF").commit();
        host.show();
        assertTinted(Color.BLUE, dial(host.frame, 10, 30, 200));
        assertClockScaledFromArt(200);
        // Shrinking and regrowing must rescale from the drawable art each time.
        host.settings.edit().putInt("size", 10).commit();
        host.settings.edit().putInt("size", 200).commit();
        assertClockScaledFromArt(200);
    }

    /** A clock grown again after shrinking is scaled from the art, not from the small copy. */
    void assertClockScaledFromArt(int d) {
        Resources res = host.context.getResources();
        Bitmap art = BitmapFactory.decodeResource(res, res.getIdentifier("clocks", "drawable", host.context.getPackageName()));
        // Reads the engine's private field clockImage by reflection, so renaming that field breaks
        // this test.
        Bitmap clock = ReflectionHelpers.getField(host.engine, "clockImage");
        // Unfiltered scaling of the art must match the engine's bitmap exactly.
        assertTrue("clock blurred by rescaling", Bitmap.createScaledBitmap(art, d, d, false).sameAs(clock));
    }

    @Test
    public void backgroundPansToTheLaunchersOffset() {
        host.show();
        // An x offset of 0.5 with 40 pixels makes the engine redraw at once, so frame 2 shows the
        // background starting at x 40 and black at x 39.
        host.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 40, 0);
        assertEquals(2, host.frames);
        assertEquals(Color.BLACK, host.frame.getPixel(39, 2));
        assertEquals(MATERIAL1, host.frame.getPixel(40, 2));
    }
}
