/*
 * Settings screen where the user places, sizes, tints and picks a background for a clock preview,
 * then saves the choices to the private "Settings" preferences. onCreate reads the saved values
 * into fields, builds the background gallery, the colour and size seek bars, the custom-colour
 * radio button and the drawer OK buttons, and hooks each control up. The gallery, colour and size
 * controls write to the shared fields (currentBg, clockColor, ifCustomColor, clockDiametr) and
 * call drawPreview, which rebuilds the clock bitmap and can reload the background on a worker
 * thread. Dragging on the layout moves the preview through onTouch, which updates mX and mY. The
 * toolbar menu shows one of three drawer panels, and its accept item writes every field back to
 * the preferences and closes the screen.
 */
package com.dratalor.materialclock;

import android.content.Context;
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

public class SettingsActivity extends ActionBarActivity implements View.OnTouchListener{

    /**
     * Top-left corner of the preview inside the AbsoluteLayout, in pixels. onCreate sets it from
     * the preferences and setAbsoluteLocation changes it during a drag; the accept action saves
     * it.
     */
    public int mX, mY;
    /**
     * Side length in pixels of the square clock bitmap. It defaults to half the display width, and
     * the size bar sets it with 0 turned into 20.
     */
    public int clockDiametr;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Name of the preferences file and the keys for each stored setting; onCreate reads them and
     * the accept action writes them.
     */
    public String  SETTINGS = "Settings",
            COORDINATE_X = "x", COORDINATE_Y = "y",
            CLOCKSIZE = "size", COLOR = "color",
            COLORCUSTOM = "colorCust",
            BACKGROUND = "background";
    /**
     * Index into bgs, and so into bmpBgs and the gallery positions. It is stored as a plain index,
     * so reordering bgs changes which image a saved value picks.
     */
    public int currentBg;
    /**
     * Colour as a "#RRGGBB" string, ready for Color.parseColor.
     */
    public String clockColor;

    /**
     * Written by SetImagetask on its worker thread and read back in onPostExecute on the UI
     * thread.
     */
    public Bitmap bg;

    public boolean ifCustomColor = false;

    private Bitmap clockImage;

    public int width, height;

    public SlidingDrawer drawer;

    /**
     * True from an ACTION_DOWN on the clock preview until the next ACTION_UP.
     */
    private boolean dragging = false;

    /**
     * Drawer panels in the same order as the colour, size and background menu items.
     * onOptionsItemSelected shows one and hides the other two.
     */
    public int[] drawers = new int[]{
            R.id.color_change_container,
            R.id.size_container,
            R.id.background_change_container};

    public int[] okBtns = new int[]{
            R.id.color_ok_button,
            R.id.size_ok_button,
            R.id.bg_ok_button};

    public int[] bgs = new int[]{
            R.drawable.material1_preview,
            R.drawable.material2_preview,
            R.drawable.material3_preview,
            R.drawable.google_now1,
            };

    ImageView clockPreview;

    AbsoluteLayout abs;

    public RadioButton custom;

    public ImageButton changeCustom;

    /**
     * Gallery thumbnails decoded with the subsampling options below, at the same indexes as bgs.
     */
    public ArrayList<Bitmap> bmpBgs = new ArrayList<>();

    Toolbar toolbar;

    /**
     * True while the colour seek bar has replaced the radio group. The OK buttons use it to decide
     * between restoring the radio group and closing the drawer.
     */
    public boolean colorSelecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        changeCustom = (ImageButton)
                findViewById(R.id.select_color);
        //set clockPreview touch listener
        abs = (AbsoluteLayout) findViewById(R.id.clocks);
        abs.setOnTouchListener(this);

        prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);

        //get metrics of display
        WindowManager window = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        custom = (RadioButton) findViewById(R.id.radio_custom);

        currentBg = prefs.getInt(BACKGROUND, 0);

        clockColor = prefs.getString(COLOR, "#000000");

        ifCustomColor = prefs.getBoolean(COLORCUSTOM, false);

        // The default is half the display width, e.g. 540 px on a 1080 px wide display.
        clockDiametr = prefs.getInt(CLOCKSIZE, width / 2);

        // This local bg, not the field, is the image shown in bg_preview once the gallery is set
        // up.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), bgs[currentBg]);
        bg = scaleBitmap(bg);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Asks the decoder to subsample the thumbnails. The decoder may round this to a power of
        // two, so the exact reduction depends on the platform.
        opt.inSampleSize = 5;

        // The radio button's listener is only attached further down, so checking it here does not
        // run that listener. The panel and the swatch are restored directly instead.
        if (prefs.getBoolean(COLORCUSTOM, false)) {
            ((RadioButton)findViewById(R.id.radio_custom)).setChecked(true);
            ((LinearLayout)findViewById(R.id.radio_custom_select)).setVisibility(View.VISIBLE);
            ifCustomColor = true;
            changeCustom.setBackgroundColor(Color.parseColor(clockColor));
        }
        // Decodes every background once, so the adapter only hands out ready bitmaps.
        for (int i = 0; i < bgs.length; i++){
            bmpBgs.add(BitmapFactory.decodeResource(getResources(), bgs[i], opt));
        }

        Gallery gallery = (Gallery) findViewById(R.id.gallery_view);
        gallery.setAdapter(new ImageAdapter(this));
        // A tap and a selection change do the same thing: record the index, clear the old preview
        // image and reload the background.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                currentBg = position;
                ((ImageView) findViewById(R.id.bg_preview)).setImageBitmap(null);
                ((ImageView) findViewById(R.id.bg_preview)).setImageDrawable(null);
                ((ImageView) findViewById(R.id.bg_preview)).setBackgroundDrawable(null);
                // The old preview bitmap was just let go, so this asks the runtime to collect it
                // before a full-size background is decoded again.
                System.gc();
                drawPreview(true);
            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentBg = position;

                ((ImageView) findViewById(R.id.bg_preview)).setImageBitmap(null);
                ((ImageView) findViewById(R.id.bg_preview)).setImageDrawable(null);
                ((ImageView) findViewById(R.id.bg_preview)).setBackgroundDrawable(null);
                System.gc();
                drawPreview(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts the gallery on the saved background.
        gallery.setSelection(currentBg);

        ((ImageView) findViewById(R.id.bg_preview)).setImageBitmap(bg);



        // Eight colour stops spread over width - 100 pixels give seven equal bands: black, blue,
        // green, cyan, red, magenta, yellow, white. The seek bar mapping below follows the same
        // seven bands.
        LinearGradient gradient = new LinearGradient(0.f, 0.f, width - 100, 0.0f,
        new int[]{0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
                0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF},
        null, Shader.TileMode.CLAMP);

        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setShader(gradient);

        SeekBar colorSeekBar = (SeekBar) findViewById(R.id.seekbar_font);
        colorSeekBar.setProgressDrawable(shape);
        // Seven bands of 256 steps give 1792 positions, numbered 0 to 1791.
        colorSeekBar.setMax(1791);

        colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user change the colour, so setting the progress from code
                // leaves clockColor alone.
                if(fromUser){
                    //map the progress onto the colour ramp of the gradient
                    int r = 0, g = 0, b = 0;
                    // Each 256-step band fades one or two channels to move between neighbouring
                    // gradient stops. For example, progress 600 falls in the third band, giving g
                    // = 255 and b = 600 % 256 = 88, which is "#00FF58".
                    if (progress < 256) {
                        b = progress;
                    } else if (progress < 512) {
                        g = progress % 256;
                        b = 255 - progress % 256;
                    } else if (progress < 768) {
                        g = 255;
                        b = progress % 256;
                    } else if (progress < 1024) {
                        r = progress % 256;
                        g = 255 - progress % 256;
                        b = 255 - progress % 256;
                    } else if (progress < 1280) {
                        r = 255;
                        g = 0;
                        b = progress % 256;
                    } else if (progress < 1536) {
                        r = 255;
                        g = progress % 256;
                        b = 255 - progress % 256;
                    } else if (progress < 1792) {
                        r = 255;
                        g = 255;
                        b = progress % 256;
                    }
                    // %02X writes each channel as two upper-case hex digits, so the string always
                    // has the "#RRGGBB" form that drawPreview parses.
                    clockColor = String.format("#%02X%02X%02X", r, g, b);
                    changeCustom.setBackgroundColor(Color.argb(255, r, g, b));
                    drawPreview(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Showing the custom panel also repaints the swatch from clockColor, so it matches
                // the colour used by the preview.
                if (isChecked) {
                    ((LinearLayout) findViewById(R.id.radio_custom_select)).setVisibility(View.VISIBLE);
                    ifCustomColor = true;
                    drawPreview(false);
                    changeCustom.setBackgroundColor(Color.parseColor(clockColor));
                } else {
                    ((LinearLayout) findViewById(R.id.radio_custom_select)).setVisibility(View.INVISIBLE);
                    ifCustomColor = false;
                    drawPreview(false);
                }
            }
        });

        ((ImageButton) findViewById(R.id.select_color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout )findViewById(R.id.seekbar_font_parent)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.radio_btn_group_all)).setVisibility(View.GONE);
                // The OK buttons check this flag to put the radio group back instead of closing
                // the drawer.
                colorSelecting = true;
            }
        });

        // By default the left edge sits at mid-width and the top edge sits half a width above
        // mid-height.
        mX = prefs.getInt(COORDINATE_X, width / 2);
        mY = prefs.getInt(COORDINATE_Y, height / 2 - width / 2);

        clockPreview = (ImageView) findViewById(R.id.clock_preview);
        clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
        clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false);

        clockPreview.setImageBitmap(clockImage);

        //set touch listener
        clockPreview.setOnTouchListener(this);

        AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams)
                clockPreview.getLayoutParams();
        alp.x = mX;
        alp.y = mY;
        clockPreview.setLayoutParams(alp);

        // The starting position is written at once, so the keys exist even if the user never
        // presses accept.
        editor = prefs.edit();
        editor.putInt(COORDINATE_X, mX);
        editor.putInt(COORDINATE_Y, mY);
        editor.commit();

        ((SeekBar)findViewById(R.id.size_seek_bar)).setMax(width);
        ((SeekBar)findViewById(R.id.size_seek_bar)).setProgress(clockDiametr);

        ((SeekBar) findViewById(R.id.size_seek_bar)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The bar runs from 0 to the display width. A size of 0 is raised to 20
                        // because Bitmap.createScaledBitmap needs a width and height above zero.
                        clockDiametr = progress;
                        if (clockDiametr == 0)
                            clockDiametr = 20;
                        drawPreview(false);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // Every OK button gets the same listener, so the result depends only on colorSelecting and
        // not on which panel the button is in.
        for (int i = 0; i < okBtns.length; i++){
            ((Button)findViewById(okBtns[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!colorSelecting)
                     drawer.animateClose();
                    else{
                        ((LinearLayout )findViewById(R.id.seekbar_font_parent)).setVisibility(View.GONE);
                        ((LinearLayout)findViewById(R.id.radio_btn_group_all)).setVisibility(View.VISIBLE);
                        colorSelecting = false;
                    }
                }
            });
        }
        drawPreview(true);

    }

    /**
     * Color ints with a non-zero alpha are negative, and %X prints their full 32-bit form. For
     * example, Color.RED comes out as "#FFFF0000"; the width of 6 only pads shorter values.
     */
    private String colorToHexString(int color){
        return String.format("#%06X", (0xFFFFFFFF & color));
    }

    /**
     * Shows the clock at the current diameter, tinted when a custom colour is on. Passing true
     * also reloads the background image.
     */
    public void drawPreview(boolean updateBackground) {
        // Any failure, such as a colour string that Color.parseColor rejects, is swallowed, and
        // the preview keeps its previous image.
        try {
            // The field gets fresh untinted art at the current diameter before it is tinted, so a
            // size change shows at once and tints do not build up across calls.
            clockImage = BitmapFactory.decodeResource(getResources(), R.drawable.clocks);
            clockImage = Bitmap.createScaledBitmap(clockImage, clockDiametr, clockDiametr, false)
                    .copy(Bitmap.Config.ARGB_8888, true);
            // The canvas draws into clockImage itself, so the tint below is painted over the
            // scaled art in place.
            Canvas c = new Canvas(clockImage);
            c.drawBitmap(clockImage, 0, 0, new Paint());
            // SRC_IN keeps the colour only where the clock art has pixels. With alpha 200 the
            // colour covers the art only partly, leaving it faintly visible.
            if (ifCustomColor) {
                Paint pn = new Paint();
                pn.setAntiAlias(true);
                pn.setAlpha(200);
                pn.setColorFilter(new PorterDuffColorFilter(Color.parseColor(clockColor), PorterDuff.Mode.SRC_IN));
                c.drawBitmap(clockImage, 0, 0, pn);
            }
            clockPreview.setImageBitmap(clockImage);
            if(updateBackground){
                // Decoding and scaling a full background is slow, so it runs in an AsyncTask
                // instead of on the UI thread.
                new SetImagetask().execute();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Decodes the chosen background in doInBackground and puts it on screen in onPostExecute,
     * which runs on the UI thread. The two steps hand the bitmap over through the bg field.
     */
    private class SetImagetask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... Params) {
            Bitmap full = BitmapFactory.decodeResource(getResources(), bgs[currentBg]);
            bg = scaleBitmap(full);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setBg(bg);
            super.onPostExecute(aVoid);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes it. Changes made since the last accept are not written to the
        // preferences.
        finish();
    }

    public void setBg(Bitmap bg){
        ((ImageView)findViewById(R.id.bg_preview)).setImageBitmap(bg);
    }

    /**
     * Scales a background to the display height, then makes it at least 200 px wider than the
     * display. For example, a 720x1280 image on a 1080x1920 display gets ratio 1.5, which gives
     * 1080 wide; that is below 1280, so it becomes 1280x1920, and its aspect ratio changes.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        double width = bm.getWidth();
        double height = bm.getHeight();

        WindowManager window = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        int maxWidth = display.getWidth();
        int maxHeight = display.getHeight();

        Log.v("Pictures", "Width and height are " + width + "--" + height);

        //fit the height to the display, keeping the aspect ratio
        double ratio = maxHeight / height;
        width = width * ratio;
        height = maxHeight;

            // When the width is raised here, the height stays at the display height, so the image
            // is stretched sideways.
            if(width < maxWidth + 200) {
                width = maxWidth + 200;
            }
        Log.v("Pictures", "after scaling Width and height are " + width + "--" + height);

        return Bitmap.createScaledBitmap(bm, (int) width, (int) height, true);
    }

    /**
     * Feeds the gallery from bgs and bmpBgs, giving each item the theme's gallery frame.
     */
    public class ImageAdapter extends BaseAdapter {
        private int itemBackground;
        private Context context;
        //---setting the style---
        public ImageAdapter(Context c) {
            context = c;
            // Calls the activity's obtainStyledAttributes, because this is an inner class. The
            // TypedArray is recycled straight after one value is read.
            TypedArray styledAttrs = obtainStyledAttributes(R.styleable.MyGallery);
            // The theme's galleryItemBackground is the frame behind each item.
            itemBackground = styledAttrs.getResourceId(R.styleable.MyGallery_android_galleryItemBackground, 0);
            styledAttrs.recycle();
        }
        //---returns the number of images---
        public int getCount() {
            return bgs.length;
        }
        //---returns the ID of an item---
        public Object getItem(int position) {
            // Items are identified by their position alone, which matches the index stored in
            // currentBg.
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        //---returns an ImageView view---
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new 300x300 view for each call, showing the already decoded thumbnail.
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bmpBgs.get(position));
            imageView.setLayoutParams(new Gallery.LayoutParams(300, 300));
            imageView.setBackgroundResource(itemBackground);
            return imageView;
        }
    }

    /**
     * Registered on both the clock preview and the AbsoluteLayout. The preview returns false on
     * ACTION_DOWN, so it gets no more events for that gesture and the touch goes on to the layout.
     * The later MOVE events then reach this method with v set to the layout and positions measured
     * in the layout's coordinates.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean eventConsumed = true;

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press that starts on the clock itself turns on dragging.
                if (v == clockPreview) {


                    dragging = true;
                    eventConsumed = false;
                }


                break;
            case MotionEvent.ACTION_UP:
                // Any release ends the drag, whichever view reports it.
                dragging = false;
                eventConsumed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only moves reported by the layout move the clock, because those positions are
                // measured in the same coordinates as the layout params.
                if (v != clockPreview)
                {

                    if (dragging) {
                        setAbsoluteLocationCentered(clockPreview, x, y);
                    }

                }
                break;


        }

        return eventConsumed;
    }


    /**
     * Centres the view under the finger. For example, a 200x200 preview touched at (500, 800) gets
     * its top-left corner at (400, 700).
     */
    private void setAbsoluteLocationCentered(View v, int x, int y) {
        setAbsoluteLocation(v, x - v.getWidth() / 2, y - v.getHeight() / 2);

    }

    private void setAbsoluteLocation(View v, int x, int y) {


        AbsoluteLayout.LayoutParams alp =
                (AbsoluteLayout.LayoutParams) v.getLayoutParams();
        alp.x = x;
        alp.y = y;
        // Also stores the position in mX and mY, so the accept action saves wherever the clock was
        // last dragged.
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

        // The first three items show one drawer panel and hide the other two before opening the
        // drawer.
        switch (id){
            case R.id.action_color:
                ((LinearLayout)findViewById(drawers[0])).
                        setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(drawers[1])).
                        setVisibility(View.GONE);
                ((LinearLayout)findViewById(drawers[2])).
                        setVisibility(View.GONE);
                drawer.animateOpen();
                break;
            case R.id.action_size:
                ((LinearLayout)findViewById(drawers[1])).
                        setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(drawers[0])).
                        setVisibility(View.GONE);
                ((LinearLayout)findViewById(drawers[2])).
                        setVisibility(View.GONE);
                drawer.animateOpen();
                break;
            case R.id.action_bg:
                ((LinearLayout)findViewById(drawers[2])).
                        setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(drawers[0])).
                        setVisibility(View.GONE);
                ((LinearLayout)findViewById(drawers[1])).
                        setVisibility(View.GONE);
                drawer.animateOpen();
                break;
            // Writes all six settings at once with commit, which saves them before it returns,
            // then closes the screen.
            case R.id.action_accept:
                this.editor = prefs.edit();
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

        // Every item, handled or not, still goes on to the superclass, which keeps the default
        // menu handling.
        return super.onOptionsItemSelected(item);
    }
}
