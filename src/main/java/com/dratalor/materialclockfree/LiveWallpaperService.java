/*
 * Draws an analog clock with a day-and-weekday box over a scrolling background bitmap as an
 * Android live wallpaper. The service measures the display once in onCreate, and each engine reads
 * position, size, colour and background index from the "Settings" preferences, then decodes and
 * scales its bitmaps. It reloads them whenever a preference changes or the wallpaper becomes
 * visible again. While the wallpaper is visible, drawRunner samples the clock and calls draw,
 * which reposts drawRunner every 150 ms. Becoming hidden or losing the surface stops that loop,
 * and home-screen paging redraws the background at the launcher's pixel offset.
 */
package com.dratalor.materialclockfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LiveWallpaperService extends WallpaperService {

    /**
     * Display size in pixels, captured in onCreate and used for the default clock position and
     * size.
     */
    public int width;

    public int height;

    /**
     * Top-left corner of the clock bitmap on the canvas, shared by every engine and overwritten
     * from preferences.
     */
    public int x,y;

    SharedPreferences prefs;

    /**
     * Name of the preferences file; the strings that follow are the keys read from it.
     */
    public String SETTINGS = "Settings";

    public String COORDINATE_X = "x";

    public String COORDINATE_Y = "y";

    public String CLOCKSIZE = "size";

    public String COLOR = "color";

    public String COLORCUSTOM = "colorCust";

    public String BACKGROUND = "background";

    @Override

    public void onCreate() {

        super.onCreate();

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        width = display.getWidth();

        height = display.getHeight();

        // With the default diameter of width/2 these defaults centre the clock: for a 1080x1920
        // display, x=270, y=960-270=690 and the diameter is 540, so the centre lands at (540,
        // 960).
        x = width / 4;

        y = height / 2 - width / 4;

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    @Override

    public Engine onCreateEngine() {

        return new MyWallpaperEngine();

    }

    class MyWallpaperEngine extends Engine {


        private final Handler handler = new Handler();

        /**
         * Each run records the current time into the engine fields that draw reads, then draws
         * once; draw itself schedules the next run.
         */
        private final Runnable drawRunner = new Runnable() {
            public void run() {
                Calendar now = Calendar.getInstance();

                day = now.get(Calendar.DAY_OF_MONTH);
                // The "E" pattern yields the short weekday name in the device locale.
                SimpleDateFormat dayFormat = new SimpleDateFormat("E",Locale.getDefault());
                weekDay = dayFormat.format(now.getTime());

                sec = now.get(Calendar.SECOND);
                min = now.get(Calendar.MINUTE);
                // HOUR runs 0 to 11, and adding the minute fraction lets the hour hand move
                // between marks: 3:30 gives 3.5.
                hour = now.get(Calendar.HOUR) + now.get(Calendar.MINUTE)/60f;
                draw();

            }
        };


        /**
         * Controls whether draw reposts itself, so clearing it ends the redraw loop.
         */
        private boolean visible = true;
        public Bitmap backgroundImage;
        public Bitmap clockImage;
        public int clockwidth;
        public int clockheight;
        public int currentBg = 0;
        public String currentColor = "#000000";
        /**
         * Reads the service's width, so the service's onCreate must already have run; the
         * constructor replaces this value from preferences.
         */
        public int clockDiametr = width/2;
        /**
         * The stored BACKGROUND value indexes this array, so 0 is the only index that decodes.
         */
        public int[] bgs = {R.drawable.material1};
        public float backgroundOffset = 0;
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

        }



        @Override

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // The listener is unregistered while hidden, so every setting and bitmap is reloaded
            // here to pick up changes made in the meantime.
            if (visible) {
                handler.post(drawRunner);
                prefs.registerOnSharedPreferenceChangeListener(listener);
                x = prefs.getInt(COORDINATE_X, width / 4);
                y = prefs.getInt(COORDINATE_Y, height / 2 - width / 4);
                clockDiametr = prefs.getInt(CLOCKSIZE, width/2);
                currentColor = prefs.getString(COLOR, "#000000");
                currentBg = prefs.getInt(BACKGROUND, 0);
                backgroundImage = BitmapFactory.decodeResource(getResources(), bgs[currentBg]);
                backgroundImage = scaleBitmap(backgroundImage);
                clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
                clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);
                clockwidth = clockImage.getWidth();
                clockheight = clockImage.getHeight();
            } else {
                // Drops any pending redraw and stops reacting to preference edits while the
                // wallpaper is off screen.
                handler.removeCallbacks(drawRunner);
                prefs.unregisterOnSharedPreferenceChangeListener(listener);
            }
        }

        @Override

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing visible also stops a draw that is already running from scheduling another.
            this.visible = false;
            handler.removeCallbacks(drawRunner);


        }

        @Override
        public void onOffsetsChanged (float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                      int xPixelOffset, int yPixelOffset){

            backgroundOffset = xPixelOffset;
            // Redraws at once so the background follows the swipe instead of waiting for the next
            // 150 ms tick.
            draw();
        }



        public SharedPreferences.OnSharedPreferenceChangeListener listener;

        /**
         * Loads everything once and registers the listener, so the engine can draw before the
         * first visibility callback.
         */
        MyWallpaperEngine() {
            // prefs is a service field, so every engine shares it.
            prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
            clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
            clockDiametr = prefs.getInt(CLOCKSIZE, width/2);
            currentColor = prefs.getString(COLOR, "#000000");
            currentBg = prefs.getInt(BACKGROUND, 0);
            backgroundImage = BitmapFactory.decodeResource(getResources(), bgs[currentBg]);
            backgroundImage = scaleBitmap(backgroundImage);
            // The same diameter is used for both sides, so the clock bitmap is square and
            // clockwidth equals clockheight.
            clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);
            clockwidth = clockImage.getWidth();
            clockheight = clockImage.getHeight();
            x = prefs.getInt(COORDINATE_X, width / 4);
            y = prefs.getInt(COORDINATE_Y, height / 2 - width / 4);
            listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences prefs, String key) {
                    // Any changed key reloads every value and both bitmaps, whichever setting
                    // actually changed.
                    x = prefs.getInt(COORDINATE_X, width / 4);
                    y = prefs.getInt(COORDINATE_Y, height / 2 - width / 4);
                    clockDiametr = prefs.getInt(CLOCKSIZE, width/2);
                    currentColor = prefs.getString(COLOR, "#000000");
                    currentBg = prefs.getInt(BACKGROUND, 0);
                    backgroundImage = BitmapFactory.decodeResource(getResources(), bgs[currentBg]);
                    backgroundImage = scaleBitmap(backgroundImage);
                    clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
                    clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);
                    clockwidth = clockImage.getWidth();
                    clockheight = clockImage.getHeight();


                }

            };

            prefs.registerOnSharedPreferenceChangeListener(listener);
        }



        float hour;

        float min;

        float sec;
        String weekDay;
        int day;

        /**
         * Paints its layers back to front: black fill, background, the plain clock, the tinted
         * clock, the date box and text, the hands, then the centre dot.
         */
        void draw() {

            SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            {

                try {
                    // lockCanvas can return null when the surface is not ready; nothing is drawn
                    // then, but the redraw is still rescheduled below.
                    c = holder.lockCanvas();

                    Paint pn = new Paint();
                    pn.setAntiAlias(true);
                if (c != null) {
                    c.drawColor(Color.BLACK);
                    // backgroundOffset comes from xPixelOffset and slides the background as home
                    // screens are paged. scaleBitmap leaves the background at least 200 px wider
                    // than the display, which gives it room to slide.
                    c.drawBitmap(backgroundImage, backgroundOffset, 0, pn);
                    c.drawBitmap(clockImage, x, y, pn);
                    Paint pnClock = new Paint();
                        pnClock.setAntiAlias(true);
                        pnClock.setAlpha(200);
                        // SRC_IN replaces every opaque pixel of the clock with the chosen colour
                        // while keeping its shape, and alpha 200 lets the plain copy beneath show
                        // through slightly. parseColor throws if the stored COLOR string is not a
                        // colour it understands.
                        pnClock.setColorFilter(new PorterDuffColorFilter(Color.parseColor(currentColor), PorterDuff.Mode.SRC_IN));
                        c.drawBitmap(clockImage, x, y, pnClock);
                        Paint dateBoxPaint = new Paint();
                        dateBoxPaint.setAntiAlias(true);
                        dateBoxPaint.setColor(Color.parseColor(currentColor));
                        // The box is 120 px wide and 50 px tall. With clockwidth 540 it runs from
                        // x+220 to x+340 horizontally and from y+355 to y+415 vertically, and the
                        // text starts 10 px inside its left edge on a baseline 10 px above its
                        // bottom.
                        c.drawRect( x + clockwidth / 3 + 40, y + clockheight * 3 / 4 - 50 + 10,
                                x + clockwidth / 3 + 160,
                                y + clockheight * 3 / 4 + 10, dateBoxPaint);
                               Paint dateTextPaint = new Paint();
                    dateTextPaint.setAntiAlias(true);
                    dateTextPaint.setColor(Color.WHITE);
                    dateTextPaint.setTextSize(35);
                    c.drawText(day + " " + weekDay, x + clockwidth / 3 + 50, y + clockheight * 3 / 4, dateTextPaint);
                    Paint secondPaint = new Paint();
                    secondPaint.setColor(Color.WHITE);
                    secondPaint.setStrokeWidth(2);
                    secondPaint.setAntiAlias(true);

                    Paint minutePaint = new Paint();
                    minutePaint.setColor(Color.WHITE);
                    minutePaint.setStrokeWidth(5);
                    minutePaint.setAntiAlias(true);

                    Paint hourPaint = new Paint();
                    hourPaint.setColor(Color.WHITE);
                    hourPaint.setStrokeWidth(7);
                    hourPaint.setAntiAlias(true);


                    int mx = x + clockwidth / 2;

                    int my = y + clockheight / 2;
                    // The hand radius is 3/8 of the clock width under integer division: 540/2 -
                    // 540/8 = 270 - 67 = 203.
                    int r = (clockwidth / 2 - clockwidth / 8);


                    // Subtracting 90 degrees puts zero at twelve o'clock because canvas y grows
                    // downward; hour 3 gives 0 degrees and points right. Each hand uses slightly
                    // different x and y lengths, and the second hand reaches past r.
                    c.drawLine(mx, my, (float) (mx + (r - 15) * Math.cos(Math.toRadians(hour / 12 * 360 - 90))), (float) (my + (r - 10) * Math.sin(Math.toRadians(hour / 12 * 360 - 90))), hourPaint);
                    c.drawLine(mx, my, (float) (mx + (r + 10) * Math.cos(Math.toRadians(sec / 60 * 360 - 90))), (float) (my + (r + 15) * Math.sin(Math.toRadians(sec / 60 * 360 - 90))), secondPaint);
                    c.drawLine(mx, my, (float) (mx + (r) * Math.cos(Math.toRadians(min / 60 * 360 - 90))), (float) (my + (r) * Math.sin(Math.toRadians(min / 60 * 360 - 90))), minutePaint);
                    // Uses clockwidth for the vertical centre too, which matches my only because
                    // the clock bitmap is square.
                    c.drawCircle(x + clockwidth / 2, y + clockwidth / 2, 10, secondPaint);

                   }
                } finally {

                    if (c != null)

                        holder.unlockCanvasAndPost(c);

                }

            }



            // Reschedule the next redraw

            handler.removeCallbacks(drawRunner);

            if (visible) {

                // Removing callbacks first keeps a single runner pending, even when draw is also
                // called from onOffsetsChanged.
                handler.postDelayed(drawRunner, 150);

            }

        }



        //масштабика битмапа

        private Bitmap scaleBitmap(Bitmap bm) {

            // Scales the image to the display height while keeping its aspect ratio, then
            // stretches it to at least display width plus 200 px. For example, 1000x2000 on a
            // 1080x1920 display gives ratio 0.96 and 960x1920, which is widened to 1280x1920.
            double width = bm.getWidth();

            double height = bm.getHeight();



            WindowManager wm = (WindowManager) LiveWallpaperService.this.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();

            int displayWidth = display.getWidth();

            int displayHeight = display.getHeight();

            double ratio = 0;

            Log.v("Pictures", "Width and height are " + width + "--" + height);



            ratio = displayHeight / height;

            width = width * ratio;

            height = displayHeight;



            if( width < displayWidth + 200 ) {

                width = displayWidth + 200;

            }



            Log.v("Pictures", "after scaling Width and height are " + width + "--"

                    + height);





            // Passing true filters the image for smoother results when it is resized.
            return Bitmap.createScaledBitmap(bm, (int) width, (int) height, true);

        }

    }

}
