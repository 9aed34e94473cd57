/*
 * Runs an analog clock live wallpaper that draws a chosen background with a tinted clock face,
 * hands and a date box. The service fills the screen size and the default clock position in
 * onCreate, and its engine reads them. The engine loads size, position, color and background from
 * the "Settings" preferences in its constructor, again when it becomes visible, and on any
 * preference change. While the wallpaper is visible, drawRunner reads the time and calls draw, and
 * draw schedules the next run, so the hands advance about every 150 ms until visibility drops or
 * the surface is destroyed.
 */
package com.dratalor.materialclock;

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
	 * Top-left corner of the clock on screen. The engine reads and writes these too, and each
	 * engine constructor overwrites them from preferences.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	
	/**
	 * Assigned in each engine constructor; every engine reads and listens through it.
	 */
	SharedPreferences prefs;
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
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();		
		// Places a clock of diameter width/2 in the middle of the screen, e.g. on 1080x1920:
		// x=270, y=960-270=690, so the clock spans 270..810 and 690..1230, centered at (540, 960).
		x = width / 4;
		y = height / 2 - width / 4;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
	}

	@Override
	public Engine onCreateEngine() {
		return new MyWallpaperEngine();
	}

	class MyWallpaperEngine extends Engine {

		private final Handler handler = new Handler();

		private final Runnable drawRunner = new Runnable() {

			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				day = cal.get(Calendar.DATE);
				SimpleDateFormat sdf = new SimpleDateFormat("E",Locale.getDefault());
				weekDay = sdf.format(cal.getTime());
				sec = cal.get(Calendar.SECOND);
				min = cal.get(Calendar.MINUTE);
				// Calendar.HOUR is 0–11 and min is a float, so the minute fraction is kept, e.g.
				// 3:30 gives hour 3.5 and the hour hand sits halfway between 3 and 4.
				hour = cal.get(Calendar.HOUR) + min/60;
				
				draw();
			}
		};
		/**
		 * Starts true so the first draw reschedules itself before any visibility callback arrives.
		 */
		private boolean visible = true;
		
		//clock
		float sec ;
		float min ;
		float hour ;
		
		int day;
		String weekDay;
		
		//customization
		public int currentBg = 0;
		public String currentColor = "#000000";
		/**
		 * Reads the width that the service's onCreate has already set; the constructor replaces
		 * this with the stored size.
		 */
		public int clockDiametr = width / 2;
		/**
		 * Indexed by the BACKGROUND preference, so a stored value must be 0–3 or bgs[currentBg]
		 * throws.
		 */
		public int[] bgs = {
				R.drawable.material1,
				R.drawable.material2,
				R.drawable.material3,
				R.drawable.google_now1 }; 	    
	    
				    
		public Bitmap clockImage;
		public Bitmap backgroundImage;
		public int clockwidth ;
		public int clockheight ;
		public float backgroundOffset = 0;
		
		public SharedPreferences.OnSharedPreferenceChangeListener listener;
		
		MyWallpaperEngine() {	
			prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
			clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
			clockDiametr = prefs.getInt(CLOCKSIZE, width / 2);
			currentColor = prefs.getString(COLOR, "#000000");
			currentBg = prefs.getInt(BACKGROUND, 0);
			// The bitmap is scaled to the screen height before the first draw, and
			// onOffsetsChanged shifts it horizontally.
			backgroundImage = BitmapFactory.decodeResource(getResources(), bgs[currentBg]);
			backgroundImage = scaleBitmap(backgroundImage);
			// The face is always made square (clockDiametr by clockDiametr), so clockwidth and
			// clockheight are equal.
			clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);
			clockwidth = clockImage.getWidth();
			clockheight = clockImage.getHeight();
			x = prefs.getInt(COORDINATE_X, width / 4);
			y = prefs.getInt(COORDINATE_Y, height / 2 - width / 4);		
			
			// reload position, size, color and background when settings change
			listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {			
				// Every key change reloads every setting and decodes both bitmaps again, whichever
				// key changed.
				x = preferences.getInt(COORDINATE_X, width / 4);
				y = preferences.getInt(COORDINATE_Y, height / 2 - width / 4);
				clockDiametr = preferences.getInt(CLOCKSIZE, width / 2);
				currentColor = preferences.getString(COLOR, "#000000");
				currentBg = preferences.getInt(BACKGROUND, 0);
				backgroundImage = BitmapFactory.decodeResource(getResources(),
						bgs[currentBg]);
				backgroundImage = scaleBitmap(backgroundImage);
				clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
				clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);
				clockwidth = clockImage.getWidth();
				clockheight = clockImage.getHeight();				
				}				
			};
			prefs.registerOnSharedPreferenceChangeListener(listener);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

	    @Override
	    public void onVisibilityChanged(boolean visible) {
	        this.visible = visible;
	        if (visible) {
	        	// While hidden, the listener is unregistered and changes are missed, so every
	        	// setting is read again here.
	        	handler.post(drawRunner); //starts drawing
	        	prefs.registerOnSharedPreferenceChangeListener(listener);
	        	x = prefs.getInt(COORDINATE_X, width / 4);
				y = prefs.getInt(COORDINATE_Y, height / 2 - width / 4);		
				clockDiametr = prefs.getInt(CLOCKSIZE, width / 2);
				currentColor = prefs.getString(COLOR, "#000000");
				currentBg = prefs.getInt(BACKGROUND, 0);
				backgroundImage = BitmapFactory.decodeResource(getResources(),
						bgs[currentBg]);
				backgroundImage = scaleBitmap(backgroundImage);
				clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
				clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);
				clockwidth = clockImage.getWidth();
				clockheight = clockImage.getHeight();	
	        }
	        else {
	            // Stops the redraw loop; draw only reschedules while visible is true.
	            handler.removeCallbacks(drawRunner);	        
	            prefs.unregisterOnSharedPreferenceChangeListener(listener);
	        }
	    }

	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	        this.visible = false;
	        handler.removeCallbacks(drawRunner);
	    }

	    
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {			
			// The launcher's pixel offset, usually zero or negative as the user scrolls home
			// pages. This shifts the background left within its extra width of at least 200 px.
			backgroundOffset = xPixelOffset;
			draw();
		}
	    
	    void draw() {	    	
	        SurfaceHolder holder = getSurfaceHolder();
	        Canvas c = null;
	        try {
	            c = holder.lockCanvas();
	            
	            Paint pn = new Paint();
	            pn.setAntiAlias(true);	            
	            
	            if (c != null) { 
	            	c.drawColor(Color.BLACK);
	            	c.drawBitmap(backgroundImage, backgroundOffset, 0, pn); // draw background
	            	c.drawBitmap(clockImage, x, y, pn); // draw clock
	            	
	            	Paint pnClock = new Paint();
		            pnClock.setAntiAlias(true);
		            pnClock.setAlpha(200);		                     
		            // SRC_IN paints currentColor only where the clock bitmap has opaque pixels;
		            // with alpha 200 over the plain copy, the face takes the chosen color.
		            // currentColor must be a string Color.parseColor accepts, or it throws here.
		            pnClock.setColorFilter(new PorterDuffColorFilter(Color.parseColor(currentColor), PorterDuff.Mode.SRC_IN));
		            c.drawBitmap(clockImage, x, y, pnClock); //draw clock tinted with the chosen color
		            
		            Paint dateBoxPaint = new Paint(); // draw clock date shape
		            dateBoxPaint.setAntiAlias(true);
		            dateBoxPaint.setColor(Color.parseColor(currentColor));
		            // For clockwidth 540 the box spans x+220..x+340 and y+365..y+415, just around
		            // the date text drawn below.
		            c.drawRect(x + clockwidth / 3 + 40, y + clockheight * 3/4 - 50 + 10, x + clockwidth / 3 + 160, y + clockheight * 3/4 + 10, dateBoxPaint); // date shape
		           					        
		            Paint dateTextPaint = new Paint();
		            dateTextPaint.setAntiAlias(true);
		            dateTextPaint.setColor(Color.WHITE);
		            dateTextPaint.setTextSize(35);
		            c.drawText(day + " " + weekDay, x + clockwidth / 3 + 50, y + clockheight * 3/4, dateTextPaint); //date text
		            
		            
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
		            // Hand length is 3/8 of the face width, e.g. 270 - 67 = 203 px for a 540 px
		            // clock.
		            int r = clockwidth/2 - clockwidth/8;
		            float hp = hour/12;
		            float mp = min/60;
		            float ss = sec/60;
		                       
				    // Subtracting 90° turns the zero angle to 12 o'clock, and because screen y
				    // grows downward, rising angles turn clockwise. E.g. 3:00 gives hp 0.25, angle
				    // 0°, so the hand points right. Hands are drawn hour, second, minute, so the
				    // minute hand lies on top.
				    c.drawLine(mx, my, (float)(mx + (r -15) * Math.cos(Math.toRadians(hp * 360 - 90))),
							(float) (my + (r -10)* Math.sin(Math.toRadians(hp * 360 - 90))), hourPaint);
					c.drawLine(mx, my, (float)(mx + (r + 10) * Math.cos(Math.toRadians(ss * 360 - 90))),
							(float)(my + (r + 15) * Math.sin(Math.toRadians(ss * 360 - 90))), secondPaint);
					c.drawLine(mx, my, (float)(mx + r * Math.cos(Math.toRadians(mp * 360 - 90))),
							(float)(my + r * Math.sin(Math.toRadians(mp * 360 - 90))), minutePaint);
					
					// The center uses clockwidth for both axes. This relies on clockImage always
					// being scaled to a square.
					c.drawCircle(x + clockwidth / 2, y + clockwidth / 2, 10, secondPaint); //center circle
	            }
	        } finally {
	            // Only a canvas that was actually locked is posted back; lockCanvas returns null
	            // when the surface is unavailable.
	            if (c != null) holder.unlockCanvasAndPost(c);
	        }
	       
	        // Because draw is also called from onOffsetsChanged, clearing first leaves at most one
	        // pending drawRunner.
	        handler.removeCallbacks(drawRunner);
	        if (visible) {
	            handler.postDelayed(drawRunner, 150);
	        }
	    }
	    
	    private Bitmap scaleBitmap(Bitmap bm) { //scales the image to the screen height, at least 200px wider than the screen
			double bmWidth = bm.getWidth();
			double bmHeight = bm.getHeight();
			
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
		    int deviceWidth = display.getWidth();
		    int deviceHeight = display.getHeight();

			Log.v("Pictures", "Width and height are " + bmWidth + "--"
					+ bmHeight);	
			// Keeps the aspect ratio while fitting the height, e.g. 1000x800 on a 1080x1920 screen
			// gives ratio 2.4 and 2400x1920.
			double ratio = deviceHeight / bmHeight;
			bmWidth *= ratio;
			bmHeight = deviceHeight;
			
			// A narrow image is stretched wider without changing its height, e.g. 600x1600 gives
			// 720x1920, then it is widened to 1280, so there is always room to scroll.
			if (bmWidth < deviceWidth + 200)
				bmWidth = deviceWidth + 200;
			

			Log.v("Pictures", "after scaling Width and height are " + bmWidth
					+ "--" + bmHeight);

			return Bitmap.createScaledBitmap(bm, (int) bmWidth, (int) bmHeight,
					true);
		}
	}
}
