/*
 * Opens the free module's settings twice through WallpaperHost and checks the dialog that each
 * opening shows. The first time it checks the title and two images, each sampled at one pixel, and
 * that the negative button dismisses the dialog. The second time, the positive button must start
 * an ACTION_VIEW activity for the paid app's store listing.
 */
package com.dratalor.materialclockfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dratalor.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The free app's dialog on opening its settings: Cancel closes it, "Ok!" asks for the paid app's store page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdDialogTest {

    /**
     * Samples (24, 24), so the image must be a BitmapDrawable at least 25 pixels each way.
     */
    static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(24, 24);
    }

    @Test
    public void dialogShowsTheAdAndLeadsToThePaidApp() throws Exception {
        WallpaperHost host = new WallpaperHost();
        // openSettings idles before returning, so the dialog is already showing.
        host.openSettings();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.context.getString(R.string.app_name), shadowOf(dialog).getTitle());
        // The shadow's getView returns the custom view set on the dialog.
        assertEquals(0xFF8E24AA, pixel((ImageView) shadowOf(dialog).getView()));
        assertEquals(0xFF00897B, pixel((ImageView) dialog.findViewById(android.R.id.icon)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A second opening shows the dialog again; the activity is kept so that its started
        // intents can be read.
        Activity activity = host.openSettings().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The intent the positive button started from this activity.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dratalor.materialclock", store.getDataString());
    }
}
