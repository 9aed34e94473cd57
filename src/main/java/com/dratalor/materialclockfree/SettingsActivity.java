/*
 * Lets the user position, resize, tint and pick a background for a clock on a live preview, then
 * stores the choices in the "Settings" shared preferences. onCreate reads stored values, builds
 * the preview and wires every control. Each control writes into fields such as clockColor,
 * clockDiametr, currentBg, mX and mY, then calls drawPreview to re-render. drawPreview rebuilds
 * the clock bitmap on the UI thread and, when asked, starts SetImagetask to decode and scale the
 * background off it. Apart from the initial position, nothing is saved until the accept menu item
 * writes every field and closes the screen.
 */
package com.dratalor.materialclockfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;

import java.util.ArrayList;

/**
 * Registered as the touch listener of both the clock layout and the clock preview; onTouch tells
 * them apart by the view it receives.
 */
public class SettingsActivity extends ActionBarActivity implements
		View.OnTouchListener {

	// UI
	public SlidingDrawer drawer;
	public RadioButton custom;
	public ImageButton changeCustom;
	Toolbar toolbar;
	AbsoluteLayout abs;
	ImageView clockPreview;
	private Bitmap clockImage;

	// Vars
	public String SETTINGS = "Settings";
	/**
	 * Preference keys; onCreate reads and onOptionsItemSelected writes under these same strings,
	 * so renaming one loses the stored value.
	 */
	public String COORDINATE_X = "x";
	public String COORDINATE_Y = "y";
	public String CLOCKSIZE = "size";
	public String COLOR = "color";
	public String COLORCUSTOM = "colorCust";
	public String BACKGROUND = "background";
	/**
	 * Indexed by onOptionsItemSelected: index 1 is the size panel, and the other two are hidden
	 * when it opens.
	 */
	public int[] drawers = { R.id.color_change_container, R.id.size_container,
			R.id.background_change_container };
	/**
	 * All three buttons get the same listener in onCreate, which either closes the drawer or
	 * leaves colour selection.
	 */
	public int[] okBtns = { R.id.color_ok_button, R.id.size_ok_button,
			R.id.bg_ok_button };
	/**
	 * mX and mY are the clock preview's top-left corner in layout pixels; width and height are the
	 * display size read once in onCreate.
	 */
	public int mX, mY, width, height, clockDiametr, currentBg;
	public String clockColor;
	/**
	 * currentBg indexes this array, so a stored BACKGROUND value must stay below its length.
	 */
	public int[] bgs = {R.drawable.material1_preview};
	// Editing variables
	public boolean colorSelecting = false, ifCustomColor = false;
	/**
	 * Written by SetImagetask on a worker thread and read in its onPostExecute on the UI thread.
	 */
	public Bitmap bg;
	public ArrayList<Bitmap> bmpBgs = new ArrayList<Bitmap>();
	/**
	 * Set when a press starts on the clock preview; only while it is true do move events on the
	 * layout drag the clock.
	 */
	private boolean dragging = false;

	// Prefs
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		changeCustom = (ImageButton) findViewById(R.id.select_color);

		abs = (AbsoluteLayout) findViewById(R.id.clocks);

		abs.setOnTouchListener(this);

		prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);

		drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);

		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		width = d.getWidth();
		height = d.getHeight();

		custom = (RadioButton) findViewById(R.id.radio_custom);
		
		currentBg = prefs.getInt(BACKGROUND, 0);

		clockColor = prefs.getString(COLOR, "#000000");

		ifCustomColor = prefs.getBoolean(COLORCUSTOM, false);

		// Defaults to half the screen width, e.g. 360 on a 720-pixel-wide display.
		clockDiametr = prefs.getInt(CLOCKSIZE, width / 2);
		
		// This local bg hides the field of the same name; it is shown at once as the background
		// preview, before any SetImagetask finishes.
		Bitmap bg = BitmapFactory.decodeResource(getResources(),
				bgs[currentBg]);
		bg = scaleBitmap(bg);
		// Options used only for the gallery thumbnails, which are decoded at a reduced size.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 5;
		// Restores the custom-colour UI: radio checked, colour row visible, button painted with
		// the saved colour.
		if (prefs.getBoolean(COLORCUSTOM, false)) {
			((RadioButton) findViewById(R.id.radio_custom)).setChecked(true);
			((LinearLayout) findViewById(R.id.radio_custom_select))
					.setVisibility(LinearLayout.VISIBLE);

			ifCustomColor = true;

			changeCustom.setBackgroundColor(Color.parseColor(clockColor));
		}

		// One thumbnail per entry of bgs, so ImageAdapter can look up bmpBgs by gallery position.
		for (int i = 0; i < bgs.length; i++) {
			bmpBgs.add(BitmapFactory.decodeResource(getResources(), bgs[i], opt));
		}

		Gallery gallery = (Gallery) findViewById(R.id.gallery_view);
		gallery.setAdapter(new ImageAdapter(this));

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				currentBg = position;

				((ImageView) findViewById(R.id.bg_preview))
						.setImageBitmap(null);

				((ImageView) findViewById(R.id.bg_preview))
						.setImageDrawable(null);
				((ImageView) findViewById(R.id.bg_preview))
						.setBackgroundDrawable(null);
				// Requests a collection after the old preview bitmap references are cleared,
				// before drawPreview starts decoding a full-size background.
				System.gc();
				drawPreview(true);

			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int i, long id) {

				currentBg = i;
				((ImageView) findViewById(R.id.bg_preview))
						.setImageBitmap(null);
				((ImageView) findViewById(R.id.bg_preview))
						.setImageDrawable(null);
				((ImageView) findViewById(R.id.bg_preview))
						.setBackgroundDrawable(null);
				System.gc();
				drawPreview(true);

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		gallery.setSelection(currentBg);

		((ImageView) findViewById(R.id.bg_preview)).setImageBitmap(bg);

		// Eight colour stops spread over width - 100 pixels, in the same order as the seven ranges
		// that onProgressChanged maps progress into.
		LinearGradient gradient = new LinearGradient(0.f, 0.f, width - 100, 0.0f,
				new int[] { 0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
						0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF },
				null, Shader.TileMode.CLAMP);
		ShapeDrawable shape = new ShapeDrawable(new RectShape());
		shape.getPaint().setShader(gradient);
		final SeekBar colorSeekBar = (SeekBar) findViewById(R.id.seekbar_font);
		colorSeekBar.setProgressDrawable(shape);
		// 1791 is 7 * 256 - 1, so progress 0..1791 falls into seven ranges of 256 steps each.
		colorSeekBar.setMax(1791);
		colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (fromUser) {
					// Each branch fades one or more channels using progress % 256. Example:
					// progress 300 is in the 256..511 range, so g = 44 and b = 211, giving
					// "#002CD3".
					int r = 0, g = 0, b = 0;

					if(progress < 256) {
						b = progress;
					}
					else if(progress < 512) {
						g = progress%256;
						b = 255-progress%256;
					}
					else if(progress < 768) {
						g = 255;
						b = progress%256;
					}
					else if(progress < 1024) {
						r = progress%256;
						g = 255-progress%256;
						b = 255-progress%256;
					}
					else if(progress < 1280) {
						r = 255;
						g = 0;
						b = progress%256;
					}
					else if(progress < 1536) {
						r = 255;
						g = progress%256;
						b = 255-progress%256;
					}
					else if(progress < 1792) {
						r = 255;
						g = 255;
						b = progress%256;
					}

					// Stored as "#RRGGBB" so that Color.parseColor in drawPreview can read it
					// back.
					clockColor = String.format("#%02X%02X%02X", r, g, b);

					changeCustom.setBackgroundColor(Color.argb(255, r, g, b));
					drawPreview(false);
					
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Checking shows the colour row and tints the preview; unchecking hides it and
				// redraws untinted, while clockColor keeps its last value.
				if (isChecked) {
					((LinearLayout) findViewById(R.id.radio_custom_select))
							.setVisibility(LinearLayout.VISIBLE);

					ifCustomColor = true;
					drawPreview(false);

					changeCustom
							.setBackgroundColor(Color.parseColor(clockColor));
				} else {
					((LinearLayout) findViewById(R.id.radio_custom_select))
							.setVisibility(LinearLayout.INVISIBLE);

					ifCustomColor = false;
					drawPreview(false);
					
				}

			}
		});

		((ImageButton) findViewById(R.id.select_color))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						((LinearLayout) findViewById(R.id.seekbar_font_parent))
								.setVisibility(LinearLayout.VISIBLE);

						((LinearLayout) findViewById(R.id.radio_btn_group_all))
								.setVisibility(LinearLayout.GONE);

						// The shared OK button listener reads this flag to restore the radio group
						// instead of closing the drawer.
						colorSelecting = true;
					}
				});

		// Default position, e.g. on a 720x1280 screen: x = 360, y = 640 - 360 = 280.
		mX = prefs.getInt(COORDINATE_X, width / 2);
		mY = prefs.getInt(COORDINATE_Y, height / 2 - width / 2);

		clockPreview = (ImageView) findViewById(R.id.clock_preview);
		clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
		clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);

		clockPreview.setImageBitmap(clockImage);
		clockPreview.setOnTouchListener(this);
		AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) clockPreview
				.getLayoutParams();
		alp.x = mX;
		alp.y = mY;
		clockPreview.setLayoutParams(alp);

		// The position is written back immediately, so the defaults become stored values even if
		// the user never accepts.
		editor = prefs.edit();
		editor.putInt(COORDINATE_X, mX);
		editor.putInt(COORDINATE_Y, mY);
		editor.commit();

		((SeekBar) findViewById(R.id.size_seek_bar)).setMax(width);
		((SeekBar) findViewById(R.id.size_seek_bar)).setProgress(clockDiametr);
		((SeekBar) findViewById(R.id.size_seek_bar))
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						clockDiametr = progress;
						// A zero diameter is raised to 20, because createScaledBitmap in
						// drawPreview rejects a width or height of 0.
						if (clockDiametr == 0) {
							clockDiametr = 20;
						}

						drawPreview(false);
						
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		for (int z = 0; z < okBtns.length; z++) {
			((Button) findViewById(okBtns[z]))
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							// The same button either closes the drawer or, during colour
							// selection, hides the colour slider and shows the radio group again.
							if (!colorSelecting) {
								drawer.animateClose();
							} else {
								((LinearLayout) findViewById(R.id.seekbar_font_parent))
										.setVisibility(LinearLayout.GONE);

								((LinearLayout) findViewById(R.id.radio_btn_group_all))
										.setVisibility(LinearLayout.VISIBLE);

								colorSelecting = false;
							}
						}
					});
		}
		drawPreview(true);

		// Shown on every onCreate; its positive button opens a market details page through an
		// ACTION_VIEW intent.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ImageView adImage = new ImageView(this);
		adImage.setImageResource(R.drawable.ad);
		builder.setTitle(getResources().getString(R.string.app_name))
				.setView(adImage).setIcon(R.drawable.ic_launcher)
				.setCancelable(true)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.dratalor.materialclock")));
					}
				});

		builder.create().show();
	}

	private String colorToHexString(int i) {
		// Java's %X prints the int's two's-complement bits, so opaque red 0xFFFF0000 gives
		// "#FFFF0000", with alpha included.
		return String.format("#%06X", (0xFFFFFFFF & i));
	}

	public void drawPreview(boolean updateBackground) {
		try {
			// A fresh copy at the current diameter is decoded before tinting, so a size change
			// shows at once and tints don't build up across calls.
			clockImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.clocks);
			clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false)
					.copy(Bitmap.Config.ARGB_8888, true);
			// The canvas draws into the mutable copy itself, so the tint pass below changes
			// clockImage in place.
			Canvas c = new Canvas(clockImage);
			c.drawBitmap(clockImage, 0, 0, new Paint());
			if (ifCustomColor) {

				Paint pn = new Paint();
				pn.setAntiAlias(true);
				pn.setAlpha(200);
				// SRC_IN keeps each pixel's alpha but replaces its colour with clockColor; drawn
				// at alpha 200, this blends the clock most of the way to that colour.
				pn.setColorFilter(new PorterDuffColorFilter(Color.parseColor(clockColor),
						PorterDuff.Mode.SRC_IN));
				c.drawBitmap(clockImage, 0, 0, pn);
			}
			clockPreview.setImageBitmap(clockImage);
			if (updateBackground) {
				// Only background changes pass true, because decoding and scaling the full
				// background is slow.
				new SetImagetask().execute();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground closes the screen, so changes not yet accepted are discarded.
		finish();
	}

	/**
	 * Feeds the background gallery from the thumbnails in bmpBgs, by position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private int itemBackground;

		public ImageAdapter(Context c) {
			context = c;
			// Reads the gallery item frame from the MyGallery style, or 0 if it is not set.
			TypedArray a = obtainStyledAttributes(R.styleable.MyGallery);
			itemBackground = a.getResourceId(R.styleable.MyGallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		// returns the number of images
		public int getCount() {
			return bgs.length;
		}

		// returns the position as the item
		public Object getItem(int position) {
			return position;
		}

		// returns the ID of an item
		public long getItemId(int position) {
			return position;
		}

		// returns an ImageView view
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new 300x300 view is built on every call; convertView is not reused.
			ImageView imageView = new ImageView(context);

			imageView.setImageBitmap(bmpBgs.get(position));
			imageView.setLayoutParams(new Gallery.LayoutParams(300, 300));
			imageView.setBackgroundResource(itemBackground);

			return imageView;
		}
	}

	private class SetImagetask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Decodes the background at full size and scales it to the screen off the UI thread.
			Bitmap full = BitmapFactory.decodeResource(getResources(),
					bgs[currentBg]);
			bg = scaleBitmap(full);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so it may touch the ImageView.
			setBg(bg);
			super.onPostExecute(result);
		}
	}

	public void setBg(Bitmap bg) {
		((ImageView) findViewById(R.id.bg_preview)).setImageBitmap(bg);
	}

	/**
	 * Scales to exactly the screen height and keeps the aspect ratio unless that makes it narrower
	 * than screen width + 200. Example: a 1000x2000 image on a 720x1280 screen gives ratio 0.64
	 * and width 640, which is raised to 920, so the result is 920x1280.
	 */
	private Bitmap scaleBitmap(Bitmap bm) {
		double width = bm.getWidth();
		double height = bm.getHeight();

		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		int maxWidth = d.getWidth();
		int maxHeight = d.getHeight();
		Log.v("Pictures", "Width and height are " + width + "--" + height);
		double ratio = maxHeight / height;
		width = width * ratio;
		height = maxHeight;
		if (width < maxWidth + 200) {
			width = maxWidth + 200;
		}

		Log.v("Pictures", "after scaling Width and height are " + width + "--"
				+ height);

		return Bitmap.createScaledBitmap(bm, (int) width, (int) height, true);
	}

	public boolean onTouch(View v, MotionEvent m) {

		boolean toReturn = true;
		int X = (int) m.getX();
		int Y = (int) m.getY();

		switch (m.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v == clockPreview) {
				dragging = true;
				// Returning false lets the press fall through to the layout, which then gets the
				// move events in its own coordinates.
				toReturn = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Any release ends dragging, whichever view reports it.
			dragging = false;
			toReturn = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only moves reported by the layout reposition the clock; moves reported by the
			// preview itself are ignored.
			if (v != clockPreview && dragging) {
				setAbsoluteLocationCentered(clockPreview, X, Y);
			}
			break;
		}
		return toReturn;
	}

	private void setAbsoluteLocationCentered(View v, int x, int y) {
		// Centers the view on the touch point. For example, x = 400 with a 200-pixel-wide view
		// puts its left edge at 300.
		setAbsoluteLocation(v, x - v.getWidth() / 2, y - v.getHeight() / 2);
	}

	private void setAbsoluteLocation(View v, int x, int y) {
		AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) v
				.getLayoutParams();
		alp.x = x;
		alp.y = y;
		// Mirrored into mX and mY so that the accept action saves the dragged position.
		mX = x;
		mY = y;
		v.setLayoutParams(alp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();


		switch (id) {
		// Shows only the size panel inside the sliding drawer, then slides the drawer open.
		case R.id.action_size:
			((LinearLayout) findViewById(drawers[1]))
					.setVisibility(LinearLayout.VISIBLE);
			((LinearLayout) findViewById(drawers[0]))
					.setVisibility(LinearLayout.GONE);
			((LinearLayout) findViewById(drawers[2]))
					.setVisibility(LinearLayout.GONE);
			drawer.animateOpen();
			break;

		case R.id.action_accept:

			// Saves every edited field in one commit and then closes the screen; this is the only
			// path that stores colour, size and background.
			editor = prefs.edit();
			editor.putInt(COORDINATE_X, mX);
			editor.putInt(COORDINATE_Y, mY);
			editor.putBoolean(COLORCUSTOM, ifCustomColor);
			editor.putInt(CLOCKSIZE, clockDiametr);
			editor.putInt(BACKGROUND, currentBg);
			editor.putString(COLOR, clockColor);
			editor.commit();

			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
