/*
 * Drives the settings activity of the app under test through Robolectric the way a user would.
 * Each test builds a fresh WallpaperHost, calls open(), then clicks views, menu items and seek
 * bars by resource name. It then reads back the previews, the chosen colour and the host's shared
 * preferences. Clicks and menu items idle the main looper for a second so that posted work lands
 * before any assertion. open() must run before any helper that touches activity. Some tests write
 * preferences before opening; others check what accept or pause leaves behind, and one checks the
 * wallpaper frame drawn after accept.
 */
package com.dratalor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsoluteLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Set;

/** The settings screen of the app under test (paid or free, by module), used as a person would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * The dial pixel when no custom tint is applied: choosing radio_plain makes dial() equal this,
     * while a custom colour makes it differ.
     */
    static final int DIAL = 0xFFE0E0E0;

    /**
     * Replaced before every test by bind(); its settings field holds the preferences the activity
     * reads and writes.
     */
    WallpaperHost host;
    /**
     * Kept so a test can drive the lifecycle itself, as pause() does below.
     */
    ActivityController<? extends Activity> settings;
    /**
     * Null until open() runs, so id(), view(), click() and menu() all need open() first.
     */
    Activity activity;

    @Before
    public void bind() throws Exception {
        host = new WallpaperHost();
    }

    /**
     * The host sets the activity up to resumed and idles the looper before returning; both the
     * controller and the activity are kept.
     */
    Activity open() throws Exception {
        settings = host.openSettings();
        return activity = settings.get();
    }

    /** An id of the app under test, by name, as its own R names it. */
    int id(String name) {
        // Resolved by name at run time because this class sits in com.dratalor, outside either
        // module's R package. getIdentifier returns 0 for an unknown name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    <T extends View> T view(String name) {
        // The cast to T is unchecked, so asking for the wrong view type fails at the caller with
        // ClassCastException.
        return activity.findViewById(id(name));
    }

    void click(String name) {
        view(name).performClick();
        // One second of looper time lets delayed posts, such as the drawer opening, finish before
        // the test looks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void menu(String name) {
        // The item is dispatched through the activity's shadow by id, as the toolbar would on a
        // tap.
        shadowOf(activity).clickMenuItem(id(name));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Moves a seek bar as a user does (fromUser true), here through its accessibility action. */
    void slide(String name, int progress) {
        Bundle to = new Bundle();
        // The accessibility argument is a float, so progress 300 is sent as 300.0f.
        to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        // Fails the test at once if the seek bar does not handle the action.
        assertTrue(view(name).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, to));
    }

    static Bitmap shown(ImageView view) {
        // Assumes a BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The preview's dial, left of centre where no hand is drawn. */
    int dial() {
        Bitmap clock = shown(view("clock_preview"));
        // For a 120-pixel preview this samples (2, 60), inside the left edge at mid-height.
        return clock.getPixel(2, clock.getHeight() / 2);
    }

    /** Clicks the gallery's last thumbnail and lets the background task show it; returns its position. */
    int chooseLastThumbnail() {
        Gallery gallery = view("gallery_view");
        // With four thumbnails, last is 3.
        int last = gallery.getAdapter().getCount() - 1;
        // No view is passed; position and id are both the last index.
        gallery.performItemClick(null, last, last);
        // openSettings runs AsyncTasks on an inline executor, so one idle is enough for the chosen
        // background to reach bg_preview.
        shadowOf(getMainLooper()).idle();
        return last;
    }

    int chosenColour() {
        // The chosen colour is read from select_color's background, which must be a ColorDrawable.
        return ((ColorDrawable) view("select_color").getBackground()).getColor();
    }

    @Test
    public void opensWithToolbarMenuPreviewsAndSavedSettings() throws Exception {
        // Written and committed synchronously before opening, so the activity starts from these
        // values.
        host.settings.edit().putInt("x", 30).putInt("y", 40).putInt("size", 120)
                .putBoolean("colorCust", true).putString("color", "#00FF00").commit();
        open();
        Toolbar toolbar = view("toolbar");
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        assertNotNull(toolbar.getMenu().findItem(id("action_size")));
        assertNotNull(toolbar.getMenu().findItem(id("action_accept")));

        ImageView clock = view("clock_preview");
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) clock.getLayoutParams();
        assertEquals(30, at.x);
        assertEquals(40, at.y);
        // Size 120 yields a preview bitmap 120 pixels wide.
        assertEquals(120, shown(clock).getWidth());
        assertTrue(((android.widget.RadioButton) view("radio_custom")).isChecked());
        assertEquals(View.VISIBLE, view("radio_custom_select").getVisibility());
        assertEquals(Color.GREEN, chosenColour());
        // The saved custom colour already tints the dial on opening.
        assertNotEquals(DIAL, dial());

        assertEquals(0xFF90CAF9, shown(view("bg_preview")).getPixel(0, 0));
        Gallery gallery = view("gallery_view");
        assertTrue(gallery.getAdapter().getCount() > 0);
        // A null convertView makes the adapter build a fresh thumbnail, which must carry an image.
        assertNotNull(((ImageView) gallery.getAdapter().getView(0, null, gallery)).getDrawable());
    }

    @Test
    public void draggingTheClockMovesIt() throws Exception {
        open();
        ImageView clock = view("clock_preview");
        AbsoluteLayout layout = view("clocks");
        // The clock's centre in the layout's coordinates, where the drag starts.
        int cx = clock.getLeft() + clock.getWidth() / 2, cy = clock.getTop() + clock.getHeight() / 2;
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // The clock follows the finger with its centre under it: for a 120-pixel clock, a move to
        // (100, 120) puts its corner at (40, 60).
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 120, 0));
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) clock.getLayoutParams();
        assertEquals(100 - clock.getWidth() / 2, at.x);
        assertEquals(120 - clock.getHeight() / 2, at.y);
        // The dragged position reaches the preferences only after accept.
        menu("action_accept");
        assertEquals(at.x, host.settings.getInt("x", -1));
        assertEquals(at.y, host.settings.getInt("y", -1));
    }

    @Test
    public void customColourIsChosenOnTheSliderAndOkStepsBack() throws Exception {
        open();
        SlidingDrawer drawer = view("slidingDrawer");
        // The one-second idle inside click() lets the drawer finish opening.
        click("handle");
        assertTrue(drawer.isOpened());

        click("radio_custom");
        assertEquals(View.VISIBLE, view("radio_custom_select").getVisibility());
        assertNotEquals(DIAL, dial());
        click("radio_plain");
        assertEquals(View.INVISIBLE, view("radio_custom_select").getVisibility());
        // Switching to plain hides the picker and restores the untinted dial.
        assertEquals(DIAL, dial());

        click("radio_custom");
        click("select_color");
        assertEquals(View.VISIBLE, view("seekbar_font_parent").getVisibility());
        assertEquals(View.GONE, view("radio_btn_group_all").getVisibility());
        // Progress 300 lies in the first band that colourSliderWalksTheSevenBands checks.
        slide("seekbar_font", 300);
        assertEquals(0xFF002CD3, chosenColour());
        int tinted = dial();
        // Checked loosely, because the dial blends the tint over the light dial rather than
        // showing it pure.
        assertTrue("blue tint " + Integer.toHexString(tinted), Color.blue(tinted) > 0xC0 && Color.red(tinted) < 0x60);

        // The first OK only returns from the slider to the radio group; a second OK closes the
        // drawer.
        click("color_ok_button");
        assertEquals(View.VISIBLE, view("radio_btn_group_all").getVisibility());
        assertEquals(View.GONE, view("seekbar_font_parent").getVisibility());
        assertTrue("first OK keeps the drawer open", drawer.isOpened());
        click("color_ok_button");
        assertFalse(drawer.isOpened());
    }

    @Test
    public void colourSliderWalksTheSevenBands() throws Exception {
        open();
        click("radio_custom");
        click("select_color");
        // Pairs of progress and expected colour; the last pair moves back to 0 after the highest
        // value listed, checking the bottom of the range.
        int[][] bands = {{300, 0xFF002CD3}, {600, 0xFF00FF58}, {900, 0xFF847B7B}, {1100, 0xFFFF004C},
                {1400, 0xFFFF7887}, {1791, 0xFFFFFFFF}, {0, 0xFF000000}};
        for (int[] band : bands) {
            slide("seekbar_font", band[0]);
            // Compared as hex strings so that a failure prints readable colours.
            assertEquals("progress " + band[0], Integer.toHexString(band[1]), Integer.toHexString(chosenColour()));
        }
    }

    @Test
    public void sizeItemOpensTheSizeSliderWhichSizesThePreview() throws Exception {
        open();
        // The size item opens the drawer on the size container alone.
        menu("action_size");
        assertTrue(((SlidingDrawer) view("slidingDrawer")).isOpened());
        assertEquals(View.VISIBLE, view("size_container").getVisibility());
        assertEquals(View.GONE, view("color_change_container").getVisibility());
        assertEquals(View.GONE, view("background_change_container").getVisibility());
        slide("size_seek_bar", 120);
        assertEquals(120, shown(view("clock_preview")).getWidth());
        slide("size_seek_bar", 0);
        // Progress 0 does not give a zero-width clock; the smallest preview is 20 pixels wide.
        assertEquals(20, shown(view("clock_preview")).getWidth());
    }

    @Test
    public void choosingAThumbnailShowsItsBackgroundScaled() throws Exception {
        open();
        Gallery gallery = view("gallery_view");
        int last = chooseLastThumbnail();
        // The thumbnail's top-left pixel must match the preview's, showing that the chosen
        // background is the one displayed.
        int thumbnail = shown((ImageView) gallery.getAdapter().getView(last, null, gallery)).getPixel(0, 0);
        Bitmap preview = shown(view("bg_preview"));
        assertEquals(thumbnail, preview.getPixel(0, 0));
        assertEquals(host.height, preview.getHeight());
        assertEquals(host.width + 200, preview.getWidth());
    }

    @Test
    public void acceptSavesEverythingAndTheWallpaperShowsIt() throws Exception {
        // The wallpaper is made visible first so that it is running when accept saves and can
        // redraw from the new values.
        host.show();
        open();
        click("radio_custom");
        click("select_color");
        slide("seekbar_font", 600);
        int last = chooseLastThumbnail();
        // Accept saves every setting and finishes the activity.
        menu("action_accept");

        assertTrue(activity.isFinishing());
        int x = host.settings.getInt("x", -1), y = host.settings.getInt("y", -1), d = host.settings.getInt("size", -1);
        // The clock was never dragged, so these are the screen's defaults. A 320×480 screen would
        // give x 160, y 80 and size 160.
        assertEquals(host.width / 2, x);
        assertEquals(host.height / 2 - host.width / 2, y);
        assertEquals(host.width / 2, d);
        assertTrue(host.settings.getBoolean("colorCust", false));
        // Progress 600 is stored as the band colour without its alpha byte.
        assertEquals("#00FF58", host.settings.getString("color", null));
        assertEquals(last, host.settings.getInt("background", -1));

        // 150 ms is one redraw interval of the engine, as WallpaperTest counts frames.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        // The next frame draws the dial at the saved place and size, tinted with the saved colour.
        WallpaperTest.assertTinted(0xFF00FF58, WallpaperTest.dial(host.frame, x, y, d));
    }

    @Test
    public void leavingTheScreenKeepsOnlyThePositionWrittenOnOpening() throws Exception {
        open();
        click("radio_custom");
        slide("size_seek_bar", 100);
        // Pausing without accept finishes the activity.
        settings.pause();
        assertTrue(activity.isFinishing());
        // Only x and y are stored. The custom colour and size changed here are not, so leaving
        // without accept keeps just the position written on opening.
        assertEquals(Set.of("x", "y"), host.settings.getAll().keySet());
    }
}
