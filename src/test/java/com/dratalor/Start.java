package com.dratalor;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app of the module it runs in, as Android would (README: mvn -pl paid test -Dtest=Start):
 * the wallpaper's first frame goes to target/<module>-wallpaper.png, the settings screen to
 * target/<module>-settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        WallpaperHost host = new WallpaperHost();
        assertNotNull("no frame drawn", host.show());
        WallpaperHost.save(host.frame, "wallpaper");
        WallpaperHost.save(WallpaperHost.snapshot(host.openSettings().get()), "settings");
    }
}
