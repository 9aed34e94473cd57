/*
 * Covers behaviour found only in the paid module, using that module's R ids directly since the
 * test shares its package. choose opens the settings through WallpaperHost, clicks a menu item,
 * and asserts that the drawer is open with just the named container visible. The tests then check
 * the colour item, the background gallery of four and its preview, and that a saved background
 * index reaches the wallpaper.
 */
package com.dratalor.materialclock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.dratalor.WallpaperHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The paid app's own jobs: its Colour and Background items, and its four backgrounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaidMenuTest {

    /**
     * Replaced before every test by bind().
     */
    WallpaperHost host;

    @Before
    public void bind() throws Exception {
        host = new WallpaperHost();
    }

    /** Clicks the item; the drawer opens on the one container that it names. */
    Activity choose(int item, int container) throws Exception {
        Activity activity = host.openSettings().get();
        shadowOf(activity).clickMenuItem(item);
        // One second lets the drawer finish opening.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((SlidingDrawer) activity.findViewById(R.id.slidingDrawer)).isOpened());
        // The named container must be VISIBLE and both others GONE.
        for (int each : new int[] {R.id.color_change_container, R.id.size_container, R.id.background_change_container})
            assertEquals(each == container ? View.VISIBLE : View.GONE, activity.findViewById(each).getVisibility());
        return activity;
    }

    @Test
    public void colourItemOpensTheDrawerOnTheColourChoiceOnly() throws Exception {
        choose(R.id.action_color, R.id.color_change_container);
    }

    @Test
    public void backgroundItemOpensTheGalleryWhoseSelectionShowsThatBackground() throws Exception {
        Activity activity = choose(R.id.action_bg, R.id.background_change_container);
        // Four backgrounds, at indexes 0 to 3.
        assertEquals(4, ((Gallery) activity.findViewById(R.id.gallery_view)).getCount());
        ((Gallery) activity.findViewById(R.id.gallery_view)).setSelection(2);
        // Runs the selection's background work before the preview is read.
        shadowOf(getMainLooper()).idle();
        ImageView preview = activity.findViewById(R.id.bg_preview);
        // The top-left pixel of the background at index 2.
        assertEquals(0xFFEF9A9A, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void wallpaperShowsTheSavedBackground() {
        host.show();
        // Index 3 is the last of the four; the wallpaper uses it by its next frame, 150 ms later.
        host.settings.edit().putInt("background", 3).commit();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(0xFFFB8C00, host.frame.getPixel(2, 2));
    }
}
