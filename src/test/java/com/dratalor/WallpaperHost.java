package com.dratalor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.View;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Plays Android's part for the app under test, which Robolectric does not do for a wallpaper:
 * finds the wallpaper service through the manifest, binds it, attaches its engine to this
 * bitmap-backed surface, and opens the settings activity that the wallpaper XML names.
 */
public class WallpaperHost extends Surface {

    public final Context context = RuntimeEnvironment.getApplication();
    public final SharedPreferences settings = context.getSharedPreferences("Settings", 0);
    public final WallpaperInfo info;
    public final WallpaperService.Engine engine;
    public final Bitmap screen;
    public final int width, height;
    /** The last frame the engine posted, and how many it posted. */
    public Bitmap frame;
    public int frames;

    public WallpaperHost() throws Exception {
        Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        info = new WallpaperInfo(context, context.getPackageManager()
                .queryIntentServices(bind, PackageManager.GET_META_DATA).get(0));
        WallpaperService service = (WallpaperService) Robolectric.buildService(
                Class.forName(info.getServiceName()).asSubclass(WallpaperService.class)).create().get();
        engine = service.onCreateEngine();
        width = context.getResources().getDisplayMetrics().widthPixels;
        height = context.getResources().getDisplayMetrics().heightPixels;
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        ReflectionHelpers.setField(holder, "mSurface", this);
        holder.setSurfaceFrameSize(width, height);
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(holder);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return new Canvas(screen);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frame = screen.copy(Bitmap.Config.ARGB_8888, false);
        frames++;
    }

    /** Shows the wallpaper and runs the main looper until its first frame is drawn. */
    public Bitmap show() {
        engine.onVisibilityChanged(true);
        shadowOf(getMainLooper()).idle();
        return frame;
    }

    /** The picker's settings button: opens the activity and lets it settle, background task included. */
    public ActivityController<? extends Activity> openSettings() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ActivityController<? extends Activity> settings = Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(Activity.class)).setup();
        shadowOf(getMainLooper()).idle();
        return settings;
    }

    /** The activity's window drawn into a bitmap, with its dialog on top where one shows. */
    public static Bitmap snapshot(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((window.getWidth() - top.getWidth()) / 2f, (window.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }

    /** Writes target/<module>-<name>.png, the module being paid or free. */
    public static void save(Bitmap bitmap, String name) throws Exception {
        File file = new File("target", new File("").getAbsoluteFile().getName() + "-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
