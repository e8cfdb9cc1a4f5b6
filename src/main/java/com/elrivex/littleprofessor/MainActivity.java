package com.elrivex.littleprofessor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

/** This is the main activity for the electronic professor application */
public class MainActivity extends FragmentActivity
        implements View.OnClickListener,
                   OperationDialog.OperationDialogListener,
                   LevelDialog.LevelDialogListener,
                   Engine.EngineNotificationListener
{
    /** Tag for debugging  */
    public static final String LOG_TAG  = "LilProf";
    private static final boolean DEBUG_LOG = false;

    /** Request codes for calling activities as expected from the result */
    private static final int SETTING_REQUEST = 1;   /** setting activity request */

    /** Default operation setting */
    private static final String SETTING_OPERATION_DEFAULT = Integer.toString(Engine.BTN_ADD);

    /** Height of the ad view in dp */
    private static final int ADS_HEIGHT = 50;

    /** Size of the calculator background bitmap in pixels. The bitmap is loaded with the
     *  display dpi as the target density and a scaled in density, so that it fits the display. */
    private static final int BMP_WIDTH = 800;
    private static final int BMP_HEIGHT = 1280;

    /** Mustache offset and height in mustache bitmap pixels, used to place the mustache
     *  over the calculator image */
    private static final int MUSTACHE_OFFSET = 404;    /** Mustache offset from top */
    private static final int MUSTACHE_HEIGHT = 133;    /** Mustache height */

    /** Screen layout parameters for dynamic button mapping */
    private RelativeLayout _layout;         /** Will host image, text and buttons */
    private ImageView _image_view;          /** Calculator case image */
    private ImageView _mustache_view;       /** Mustache image overlay */
    private TextView _text_view;            /** Calculator display */
    private RelativeLayout[] _buttons;      /** Calculator buttons - 16 */
    private RelativeLayout.LayoutParams _text_lp;       /** Display dimensions */

    /** Display size for dynamic button mapping */
    private int _displayWidth;          /** Layout width */
    private int _displayHeight;         /** Layout height */
    private float _displayDensity;      /** DisplayMetrics property. The logical density of the display */
    private int _displayDpi;            /** DisplayMetrics property. The dpi of the display */

    /** Debug text of the run time window and screen properties */
    private String _screen_info;

    /** Log functions for easier turn on/off logging */
    public static void logger(String msg) {
        Log.i (LOG_TAG, msg);
    }
    public static void log_dbg(String msg) {
        if (DEBUG_LOG) {
            Log.i (LOG_TAG, msg);
        }
    }
    public static void log_warn(String msg) {
        Log.w (LOG_TAG, msg);
    }
    public static void log_err(String msg) {
        Log.e (LOG_TAG, msg);
    }

    /** Highest level for exercise */
    private int _level_limit;

    /** The following contains the history of digits typed in setting mode */
    private int _history;
    private boolean _setting_mode;

    /** Time limits in seconds of an exercise set for the excellent and good feedback */
    private final long TIMING_EXCELLENT = 20L;
    private final long TIMING_GOOD = TIMING_EXCELLENT * 2;

    /** Engine object that handles the exercise and processes calculator button clicks */
    private Engine _engine = null;
    /** Application option to have audio feedback on button click */
    private boolean _setting_buttonClick = false;
    /** Application option to have haptic feedback on button click */
    private boolean _setting_buttonHaptic = true;
    /** Application option to have audio feedback of various events */
    private boolean _setting_audio = true;
    /** Application option to open a feedback dialog on set end */
    private boolean _setting_feedback = true;

    /** Support for button click feedback options */
    private AudioManager _am = null;
    private Vibrator _vb = null;

    /** Button clicks are handled only while the activity is running */
    private boolean _running = false;
    /** Operation selected before opening the settings activity */
    private int _prev_op = 0;
    /** Feedback on set end is shown */
    private boolean _feedback_running = false;
    /** Engine delay is running */
    private boolean _timer_running = false;
    /** A settings result came before the views were built */
    private boolean _settings_result_pending = false;

    /** Standard activity creation - initializes settings, engine and the layout */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log_dbg("---------- OnCreate ----------");

        PackageInfo pckg = getPackageInfo(getPackageManager());
        if (pckg != null) {
            String version = pckg.versionName;
            int versionCode = getVersionCode (pckg);
            logger ("Create Little Professor " + version + " (" + versionCode + ")");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /** Initialize variables */
        _running = false;
        _feedback_running = false;
        _timer_running = false;
        _level_limit = Engine.LEVEL_LIMIT_ALL;
        _history = 0;
        _setting_mode = false;

        /** Initialize the default settings and settings */
        if (savedInstanceState == null) {
            /** Force read of default preferences on first use. Settings are read later */
            PreferenceManager.setDefaultValues (MainActivity.this, R.xml.preferences, false);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            FragmentManager fm = getSupportFragmentManager();
            RateItDialog.openRateItDialog(this, fm, prefs);
            OpenWhatsNewDialog (prefs);
        }

        if (_engine == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            /** Set the engine mode - calculator or professor */
            Engine.EngineMode etype = getEngineMode(prefs);
            log_dbg ("Settings: engine type=" + etype);
            _engine = new Engine(etype, this);

            /** Set operation */
            int op = getOperation(prefs);

            /** If operation setting is wrong - set default operation */
            if (op == Engine.BTN_NIL) {
                SharedPreferences.Editor editor = prefs.edit();
                log_dbg ("Set initial operation");
                editor.putString("list_operation", SETTING_OPERATION_DEFAULT);
                editor.apply();
                op = Engine.BTN_ADD;
            }
            _engine.setOperation(op);

            int level = getLevel(prefs);
            /** level range of 1..5 */
            if ((level < Engine.LEVEL_MIN) || (level > Engine.LEVEL_MAX)) {
                SharedPreferences.Editor editor = prefs.edit();
                log_dbg ("Set initial level");
                editor.putString("list_level", Engine.LEVEL_MIN_STR);
                editor.apply();
                level = Engine.LEVEL_MIN;
            }

            /** Set the level limit for engine */
            _engine.setLevelLimit(_level_limit);
            _engine.setDifficultyLevel(level);

            _setting_buttonClick = prefs.getBoolean("button_click", false);
            log_dbg ("Settings: button click=" + (_setting_buttonClick?"on":"off"));
            _setting_buttonHaptic = prefs.getBoolean("button_haptic", false);
            log_dbg ("Settings: button haptic=" + (_setting_buttonHaptic?"on":"off"));
            _setting_audio = prefs.getBoolean("audio_setting", true);
            log_dbg ("Settings: audio=" + (_setting_audio?"on":"off"));
            _setting_feedback = prefs.getBoolean("feedback_dialog", true);
            log_dbg ("Settings: feedback=" + (_setting_feedback?"on":"off"));
        }

        /** Find layout, buttons and calculator image */
        _layout = findViewById(R.id.calc_layout);

        /** Get screen resolution to support Android dynamic resolution */
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp;
        // getDisplay on the activity needs API 30, and getRealMetrics needs API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            disp = getDisplay();
        } else {
            // code for Android Q and earlier
            disp = getDisplayDeprecated();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            disp.getRealMetrics(metrics);
        } else {
            // code for Android J and earlier
            getMetricsDeprecated (disp, metrics);
        }

        _displayDensity = metrics.density;
        _displayDpi = metrics.densityDpi;

        log_dbg ("OnCreate - Display density: " + _displayDensity + ", dpi: " + _displayDpi +
                    ", xdpi: " + metrics.xdpi + ", ydpi: " + metrics.ydpi);

        // Create ad view
        Config.CreateAdView (this, _layout, GetAdsHeight());

        // pass on to onCreateDisplay() after initial layout measurement
        ViewTreeObserver vto = _layout.getViewTreeObserver();
        // The layout has no size until its first pass, so views sized from the layout are built in
        // this callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = _layout.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener is removed first because global layout fires repeatedly.
                    // Without removing it, onCreateDisplay would add a duplicate set of views on
                    // every layout pass.
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    // code for versions before JELLY_BEAN
                    removeGlobalOnLayoutListenerDeprecated (obs, this);
                }

                // layout size is known now
                onCreateDisplay();

                // restore professor mode and first exercise or calculator
                if (_engine.getEngineMode() == Engine.EngineMode.Professor) {
                    _text_view.setGravity(Gravity.LEFT);
                    _engine.startNewExerciseSet();
                } else {
                    _text_view.setGravity(Gravity.RIGHT);
                    _engine.startCalculatorMode();
                }
                if (_settings_result_pending) {
                    _settings_result_pending = false;
                    onActivityResult(SETTING_REQUEST, RESULT_OK, null);
                }

                return;
            }
        });
    }

    /** Get package from package manager */
    private PackageInfo getPackageInfo(PackageManager pm) {
        /** use PackageInfoFlags for API 33 */
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return pm.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
            }
            return pm.getPackageInfo(getPackageName(), 0);
        } catch(Throwable x) {
            log_err("failed to get package info: " + x.getMessage());
            return null;
        }
    }

    /** Get version code using app manager. Use long version code for API 28 */
    private int getVersionCode (PackageInfo pckg) {
        if (pckg == null) {
            pckg = getPackageInfo(getPackageManager());
        }
        int versionCode = 0;
        if (pckg != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code is cast to int, so only its low 32 bits are kept.
                versionCode = (int)pckg.getLongVersionCode();
            } else {
                versionCode = getVersionCodeDeprecated(pckg);
            }
        }
        return versionCode;
    }

    /** Create all the views that need or can be resized after the layout */
    private void onCreateDisplay() {
        /** Layout visible boundaries */
        _displayWidth = _layout.getWidth();
        _displayHeight = _layout.getHeight();
        log_dbg ("onCreateDisplay - size: " + _displayWidth + "x" + _displayHeight);

        _image_view = new ImageView( this );
        _image_view.setId(R.id.calc_bmp);
        _image_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Bitmap bmp = setBackgroundBitmap(false);

        /** fit the image to x/y of correct ratio to the displayed calculator size - set the
         *  image size and x/y offset on the view/screen */
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        /** Mustache image overlay */
        _mustache_view = new ImageView( this );
        _mustache_view.setId(R.id.mustache_bmp);
        _mustache_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        /** Hidden until the mustache wiggles */
        _mustache_view.setVisibility(View.INVISIBLE);

        Bitmap mustache = setMustacheBitmap();
        int mustacheWidth = mustache.getWidth();
        int mustacheHeight = mustache.getHeight();

        // The ad view sits below the calculator, so only the height left above it is used when
        // fitting the bitmap.
        int dispHeight = _displayHeight - Math.round (GetAdsHeight());
        // One factor for both axes keeps the aspect ratio, and the smaller factor makes the whole
        // image fit. For example, a 1080x1920 layout with no ads and an 800x1280 bitmap gives
        // min(1.35, 1.5) = 1.35, so the image becomes 1080x1728.
        float scale = Math.min ((float)_displayWidth/bmpWidth, (float)dispHeight/bmpHeight);
        int scaledBmpWidth = Math.round (bmpWidth * scale);
        int scaledBmpHeight = Math.round (bmpHeight * scale);
        log_dbg ("onCreateDisplay - Bitmap size: " + bmpWidth + "x" + bmpHeight +
                 ", scaled to: " + scaledBmpWidth + "x" + scaledBmpHeight + ", scale: " + scale);

        // The horizontal offset of the scaled image inside the layout. Text and button positions
        // are measured from the image's top-left corner, so this offset is added to them later.
        int xBmp = Math.round ((float)(_displayWidth - scaledBmpWidth)/2);
        // With ads shown, the image rests on the bottom edge, so its top is the full leftover
        // height. With the 1080x1728 example that is 1920 - 1728 = 192.
        int yBmp = _displayHeight - scaledBmpHeight;
        // take vertical centering in case of ad view not shown
        if (Math.round(GetAdsHeight()) == 0) {
            // With no ad view, the leftover height is split evenly above and below, for example
            // 192 / 2 = 96. That centres the image vertically.
            yBmp = Math.round ((float)yBmp/2);
        }

        RelativeLayout.LayoutParams bmpParams = new RelativeLayout.LayoutParams(scaledBmpWidth,
            scaledBmpHeight);
        bmpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bmpParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (Math.round(GetAdsHeight()) == 0) { // center the image vertically if no ad view is shown
        // The image is aligned to the parent's bottom edge, so a bottom margin equal to the top
        // offset centres it.
        bmpParams.bottomMargin = yBmp;
        }
        _layout.addView (_image_view, bmpParams);

        /** The mustache is scaled to the width of the scaled calculator bitmap, and its offset
         *  is scaled with the same factor */
        float mscale = (float)scaledBmpWidth/mustacheWidth;
        int mustacheHeightScaled = Math.round(mustacheHeight * mscale);
        int gapAfterBmp = 2;
        // MUSTACHE_OFFSET is in mustache bitmap pixels, where the bitmap is MUSTACHE_HEIGHT tall.
        // It is converted to screen pixels with the same ratio as the scaled height, then a
        // 2-pixel gap is added.
        int mustacheOffset = Math.round (MUSTACHE_OFFSET * mustacheHeight * mscale
                                        / MUSTACHE_HEIGHT) + gapAfterBmp;

        log_dbg ("onCreateDisplay - Mustache size: " + mustacheWidth + "x" + mustacheHeight +
             ", scaled to: " + scaledBmpWidth + "x" + mustacheHeightScaled);

        RelativeLayout.LayoutParams mustacheParams = new RelativeLayout.LayoutParams(scaledBmpWidth,
            mustacheHeightScaled);
        mustacheParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mustacheParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The mustache view is also bottom-aligned, so its position is given as the distance from
        // the image bottom to the mustache bottom.
        int mustacheY = scaledBmpHeight - mustacheHeightScaled - mustacheOffset;
        if (Math.round(GetAdsHeight()) == 0) { // center the image vertically if no ad view is shown
        mustacheParams.bottomMargin = yBmp;
        }
        // This is added to any centring margin so that the mustache moves together with the
        // calculator image.
        mustacheParams.bottomMargin += mustacheY;

        _layout.addView (_mustache_view, mustacheParams);

        /** Measure the calculator sizes post-resize. Use .setSingleLine() to keep a single
         *  display line. */
        log_dbg ("onCreateDisplay - image resized to: " + scaledBmpWidth + "x" + scaledBmpHeight +
             ", offset on screen: " + xBmp + "x" + yBmp);
        _screen_info = ("Display: " + _displayWidth + "x" + _displayHeight + " (" +
                                    _displayDensity + "), Bitmap: " + bmpWidth + "x" + bmpHeight +
                                    " (" + scale + ")");
        log_dbg (_screen_info);

        // The display and button sizes and positions are fixed fractions of the scaled image, so
        // they track the drawing at any resolution. For example, a 1080-wide image gives a display
        // 1080 / 1.59 = 679 pixels wide.
        int txtWidth = Math.round(scaledBmpWidth/1.59f);
        int txtHeight = Math.round(scaledBmpHeight/12.0833f);
        int txtCornerX = Math.round(scaledBmpWidth/5.393f);
        int txtCornerY = Math.round(scaledBmpHeight/12.288f);

        int btnWidth = Math.round(scaledBmpWidth/7.078f);
        int btnHeight = Math.round(scaledBmpHeight/22.656f);
        int btnCol1X = Math.round(scaledBmpWidth/5.393f);
        int btnCol2X = Math.round(scaledBmpWidth/2.904f);
        int btnCol3X = Math.round(scaledBmpWidth/1.978f);
        int btnCol4X = Math.round(scaledBmpWidth/1.5f);
        // Row 1 is the lowest row on the image (largest y) and row 4 the highest, matching the
        // index table below.
        int btnRow1Y = Math.round(scaledBmpHeight/1.0886f);
        int btnRow2Y = Math.round(scaledBmpHeight/1.237f);
        int btnRow3Y = Math.round(scaledBmpHeight/1.441f);
        int btnRow4Y = Math.round(scaledBmpHeight/1.726f);

        /** Continue with the text view on calculator */
        _text_view = new TextView (this);
        _text_view.setId(R.id.calc_text);
        _text_view.setText("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _text_view.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            // code deprecated in API 23
            setTextAppearanceDeprecated (_text_view, android.R.style.TextAppearance_Large);
        }
        _text_view.setBackgroundColor(Color.BLACK);
        _text_view.setTextColor(Color.RED);
        _text_view.setSingleLine();
        Typeface tface = Typeface.createFromAsset(getAssets(),
            "lets_go_digital.ttf");
        _text_view.setTypeface (tface);
        /** Text size in pixels to fit the display height */
        _text_view.setTextSize (TypedValue.COMPLEX_UNIT_PX, txtHeight);

        /** Put text view on the layout */
        _text_lp = new RelativeLayout.LayoutParams (txtWidth, txtHeight);
        _text_lp.leftMargin = txtCornerX + xBmp;
        // The text view is placed relative to the layout, so the image offset is added to its
        // position on the image.
        _text_lp.topMargin = txtCornerY + yBmp;
        log_dbg ("onCreateDisplay - TextView size: " + _text_lp.width + "x" + _text_lp.height +
             ", corner: " + _text_lp.leftMargin + "x" + _text_lp.topMargin);
        _layout.addView (_text_view, _text_lp);

        /** Put an array of invisible buttons on the calculator button locations.
         *  Button index to column and row:
         *  - 0            col2, row1
         *  - 1, 2, 3      col1..col3, row2
         *  - 4, 5, 6      col1..col3, row3
         *  - 7, 8, 9      col1..col3, row4
         *  - 10           col1, row1
         *  - 11           col3, row1
         *  - 12..15       col4, row1..row4 */
        RelativeLayout.LayoutParams[] buttonParams;  // 16 LayoutParams for all the buttons.
        int[] buttonIds;                             // Temp variable to hold the Button ids for all 16.
        int buttonone_w, buttonone_h;
        int hpadding, vpadding;
        buttonParams = new RelativeLayout.LayoutParams[16];
        buttonIds = new int[16];

        /* LayoutParams for putting a button on a location in layout. */
        for (int l = 0; l < 16; l++) {
            buttonParams[l] = new RelativeLayout.LayoutParams (btnWidth, btnHeight);
        }
        buttonParams[0].leftMargin =  btnCol2X; buttonParams[0].topMargin = btnRow1Y; buttonIds[0] = R.id.calc_btn_0;
        buttonParams[1].leftMargin =  btnCol1X; buttonParams[1].topMargin = btnRow2Y; buttonIds[1] = R.id.calc_btn_1;
        buttonParams[2].leftMargin =  btnCol2X; buttonParams[2].topMargin = btnRow2Y; buttonIds[2] = R.id.calc_btn_2;
        buttonParams[3].leftMargin =  btnCol3X; buttonParams[3].topMargin = btnRow2Y; buttonIds[3] = R.id.calc_btn_3;
        buttonParams[4].leftMargin =  btnCol1X; buttonParams[4].topMargin = btnRow3Y; buttonIds[4] = R.id.calc_btn_4;
        buttonParams[5].leftMargin =  btnCol2X; buttonParams[5].topMargin = btnRow3Y; buttonIds[5] = R.id.calc_btn_5;
        buttonParams[6].leftMargin =  btnCol3X; buttonParams[6].topMargin = btnRow3Y; buttonIds[6] = R.id.calc_btn_6;
        buttonParams[7].leftMargin =  btnCol1X; buttonParams[7].topMargin = btnRow4Y; buttonIds[7] = R.id.calc_btn_7;
        buttonParams[8].leftMargin =  btnCol2X; buttonParams[8].topMargin = btnRow4Y; buttonIds[8] = R.id.calc_btn_8;
        buttonParams[9].leftMargin =  btnCol3X; buttonParams[9].topMargin = btnRow4Y; buttonIds[9] = R.id.calc_btn_9;
        buttonParams[10].leftMargin = btnCol1X; buttonParams[10].topMargin = btnRow1Y; buttonIds[10] = R.id.calc_btn_10;
        buttonParams[11].leftMargin = btnCol3X; buttonParams[11].topMargin = btnRow1Y; buttonIds[11] = R.id.calc_btn_11;
        buttonParams[12].leftMargin = btnCol4X; buttonParams[12].topMargin = btnRow1Y; buttonIds[12] = R.id.calc_btn_12;
        buttonParams[13].leftMargin = btnCol4X; buttonParams[13].topMargin = btnRow2Y; buttonIds[13] = R.id.calc_btn_13;
        buttonParams[14].leftMargin = btnCol4X; buttonParams[14].topMargin = btnRow3Y; buttonIds[14] = R.id.calc_btn_14;
        buttonParams[15].leftMargin = btnCol4X; buttonParams[15].topMargin = btnRow4Y; buttonIds[15] = R.id.calc_btn_15;

        /** Enlarge the clickable area of each button by padding taken from the gaps between
         *  neighbouring buttons */
        hpadding = Math.round((btnCol2X-btnCol1X-btnWidth)/2f) - 1;
        // Row 3 lies above row 4, so row 3 minus row 4 minus the button height is the vertical
        // gap. It is split in thirds because 3 * vpadding is added to the height below.
        vpadding = Math.round((btnRow3Y - btnRow4Y - btnHeight)/3f) - 1;
        log_dbg ("button: " + btnWidth + "x" + btnHeight + ", hpad: " + hpadding + ", vpad: " + vpadding);

        // The clickable area grows by hpadding on each side and by 2*vpadding above and vpadding
        // below, so the total height is btnHeight + 3*vpadding.
        buttonone_w = btnWidth + hpadding;
        buttonone_h = btnHeight + 2*vpadding;

        _buttons = new RelativeLayout[16];

        /** Create all the calculator buttons */
        for (int k = 0; k < 16; k++) {
            _buttons[k] = new RelativeLayout(this);
            _buttons[k].setId(buttonIds[k]);
            // The tag is the button code that onClick forwards to the engine, and onClick rejects
            // views whose tag is not an Integer in 0..15.
            _buttons[k].setTag(k);
            /** transparent background of view */
            _buttons[k].setBackgroundColor(Color.TRANSPARENT);
            /** Handle the button click event in this activity */
            _buttons[k].setOnClickListener(this);
            _buttons[k].setClickable(true);

            /** Set layout parameters here. For size and margin. */
            buttonParams[k].width = buttonone_w + hpadding;
            buttonParams[k].height = buttonone_h + vpadding;
            // The area is shifted left and up by the padding it gained on those sides. Together
            // with the inner image margins below, this keeps the visible button exactly at its
            // column/row position.
            buttonParams[k].leftMargin += xBmp - hpadding;
            buttonParams[k].topMargin += yBmp - 2*vpadding;

            /** Button image inside the padded clickable area */
            ImageView iv = new ImageView(this);
            iv.setBackgroundResource (R.drawable.btn_calc);
            iv.setClickable(false);
            RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
            // These margins match the shift applied to the clickable area, so the drawn button
            // stays where the image shows a key.
            rlLayoutParams.leftMargin = hpadding;
            rlLayoutParams.topMargin = 2*vpadding;
            _buttons[k].addView(iv, rlLayoutParams);

            /** We finally add the button to the layout */
            _layout.addView(_buttons[k], buttonParams[k]);
        }

        /** Enable long click on button 10 to open the options menu */
        _buttons[10].setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                OnOpenMenu();
                return true;
            }
        });
    }

    /** Log start event and call superclass method */
    @Override
    protected void onStart() {
        log_dbg("---------- OnStart ----------");
        super.onStart();
    }

    /** Operations to execute on start and after an interrupt - if anything happened that
     * causes restart, resume the views */
    @Override
    protected void onResume() {
        log_dbg("---------- OnResume ----------");

        /** Call the superclass onResume() method */
        super.onResume();
        Config.Resume();

        /** Rebuild the view references if needed, then call the clicked method on all the
         *  buttons */
        if ((_buttons == null) || (_buttons[0] == null) || (_layout == null)) {
            restoreViews();
        }
        if (_buttons != null) {
            for (int k = 0; k < _buttons.length; k++) {
                if (_buttons[k] != null) {
                    _buttons[k].performClick();
                }
            }
        }

        // A resume always starts a new double-back window, and button handling is enabled only
        // after the views have been rebuilt.
        _double_back_pressed_once = false;
        _running = true;
    }

    /** Hand the activity state to the engine */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _engine.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _engine.onRestoreInstanceState(savedInstanceState);
    }

    /** Log pause event and call superclass method */
    @Override
    protected void onPause() {
        log_dbg("---------- OnPause ----------");
        _running = false;
        Config.Pause();
        super.onPause();
    }

    /** Log stop event and call superclass method */
    @Override
    protected void onStop() {
        log_dbg("---------- OnStop ----------");
        super.onStop();
    }

    /** Log destroy event and call superclass method */
    @Override
    public void onDestroy() {
        log_dbg("---------- OnDestroy ----------");
        Config.Destroy();
        super.onDestroy();
    }

    /** Go back on 2 consecutive back clicks */
    private boolean _double_back_pressed_once = false;

    /** Override the "exit" gesture on back press - go back on double back press, send
     *  toast on first back press */
    @Override
    public void onBackPressed() {
        // A second back press within 2 s of the first one performs the normal back action.
        // Otherwise a toast asks for another press.
        if (_double_back_pressed_once) {
            super.onBackPressed();
        } else {
            _double_back_pressed_once = true;
            Toast.makeText(this, R.string.press_back_twice, Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    _double_back_pressed_once = false;
                }
            }, 2000);
        }
    }

    /** Reconnect views, if restore fails to reset them  */
    protected void restoreViews() {
        if (_layout == null) {
            log_dbg ("restoreViews: reinitialize layout");
            _layout = findViewById(R.id.calc_layout);
        }

        if (_image_view == null) {
            _image_view = findViewById(R.id.calc_bmp);
        }
        if (_mustache_view == null) {
            _mustache_view = findViewById(R.id.mustache_bmp);
        }
        if (_text_view == null) {
            _text_view = findViewById(R.id.calc_text);
        }

        if (_buttons == null) {
            _buttons = new RelativeLayout[16];
        }
        // The buttons are looked up by the ids that onCreateDisplay assigned, in the same index
        // order.
        if (_buttons[0] == null) {
            _buttons[0] = findViewById(R.id.calc_btn_0);
            _buttons[1] = findViewById(R.id.calc_btn_1);
            _buttons[2] = findViewById(R.id.calc_btn_2);
            _buttons[3] = findViewById(R.id.calc_btn_3);
            _buttons[4] = findViewById(R.id.calc_btn_4);
            _buttons[5] = findViewById(R.id.calc_btn_5);
            _buttons[6] = findViewById(R.id.calc_btn_6);
            _buttons[7] = findViewById(R.id.calc_btn_7);
            _buttons[8] = findViewById(R.id.calc_btn_8);
            _buttons[9] = findViewById(R.id.calc_btn_9);
            _buttons[10] = findViewById(R.id.calc_btn_10);
            _buttons[11] = findViewById(R.id.calc_btn_11);
            _buttons[12] = findViewById(R.id.calc_btn_12);
            _buttons[13] = findViewById(R.id.calc_btn_13);
            _buttons[14] = findViewById(R.id.calc_btn_14);
            _buttons[15] = findViewById(R.id.calc_btn_15);
        }
    }

    /** Engine notification - show a line on the calculator display */
    @Override
    public void OnDisplayLine(String line) {
        log_dbg("Output: " + line);
        _text_view.setText(line);
    }

    /** Engine notification - delay button handling, then notify the engine */
    @Override
    public void OnSleep(int ms) {
        // A non-positive delay returns without notifying the engine and without blocking buttons.
        if (ms <= 0) {
            return;
        }
        log_dbg("Delay of " + ms + " ms");
        // While this is set, onClick ignores all buttons until the timer ends.
        _timer_running = true;
        // The interval equals the duration, so only onFinish matters.
        new CountDownTimer(ms, ms) {
            @Override
            public void onFinish() {
                /** The feedback dialog notifies the engine when it is closed */
                if (!_feedback_running) {
                    // When the set-end feedback is open, the engine is notified from the dialog's
                    // dismiss handler instead. This keeps it from continuing behind the dialog, or
                    // being notified twice.
                    _engine.onTimerEnd();
                }
                _timer_running = false;
                log_dbg("Delay done");
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /** Engine notification - store the changed engine settings */
    @Override
    public void OnSettingChanged() {
        log_dbg("Setting changed notification");
        setEngineMode(_engine.getEngineMode());
        setLevelPref(_engine.getDifficultyLevel());
        setOperationPref(_engine.getOperation());
        if (_engine.getEngineMode() == Engine.EngineMode.Professor) {
            _text_view.setGravity(Gravity.LEFT);
        } else {
            _text_view.setGravity(Gravity.RIGHT);
        }
    }

    /** Engine notification - exercise set ended. Wiggle the mustache on a good score */
    @Override
    public void OnEndSet(final Engine.Score score) {
        // This is set before any animation or dialog, so a timer that ends meanwhile leaves the
        // engine notification to showFeedback.
        _feedback_running = true;
        // The mustache wiggles for 8 or more right answers and the feedback follows the animation.
        // Otherwise the feedback opens at once.
        if (score.getRightAnswers() >= 8) {
            wiggleMustache(new Runnable() {
                @Override
                public void run() {
                    showFeedback(score);
                }
            });
        } else {
            showFeedback(score);
        }
    }

    /** Blink the mustache with sound, then run the callback */
    private void wiggleMustache(final Runnable callback) {
        log_dbg("wiggleMustache");
        MediaPlayer player = _setting_audio ? MediaPlayer.create(getApplicationContext(), R.raw.wiggle) : null;
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setUsage(AudioAttributes.USAGE_GAME).build());
            } else {
                setAudioAttributesDeprecated(player, AudioManager.STREAM_MUSIC);
            }
        }
        // The mustache visibility is toggled every 250 ms for 1.25 s, which is about five toggles.
        // It is hidden at the end, and the callback runs after a further 300 ms pause.
        new CountDownTimer(1250, 250) {
            @Override
            public void onFinish() {
                _mustache_view.setVisibility(View.INVISIBLE);
                new CountDownTimer(300, 300) {
                    @Override
                    public void onFinish() {
                        callback.run();
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                boolean visible = _mustache_view.getVisibility() == View.VISIBLE;
                _mustache_view.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            }
        }.start();
    }

    /** Open the score dialog with sound and stars rating */
    private void showFeedback(Engine.Score score) {
        // With feedback turned off, the flag is cleared and no dialog opens, so the pending engine
        // timer notifies the engine itself.
        if (!_setting_feedback) {
            _feedback_running = false;
            return;
        }
        int rightAnswers = score.getRightAnswers();
        long seconds = score.getTimeInSeconds();
        String msg = String.format(getResources().getString(R.string.score_message), rightAnswers, seconds);
        boolean highScore = false;
        // Only 9 or 10 right answers count as a high score, and only high scores get the extra
        // speed remark.
        if (rightAnswers == 10) {
            msg = msg + getResources().getString(R.string.score_excellent);
            highScore = true;
        } else if (rightAnswers == 9) {
            msg = msg + getResources().getString(R.string.score_very_good);
            highScore = true;
        } else if (rightAnswers == 8 || rightAnswers == 7) {
            msg = msg + getResources().getString(R.string.score_good);
        } else if (rightAnswers == 6 || rightAnswers == 5) {
            msg = msg + getResources().getString(R.string.score_mediocre);
        } else {
            msg = msg + getResources().getString(R.string.score_bad);
        }
        if (highScore) {
            // The times are strict: 20 s or more is no longer "lightning", and 40 s or more is no
            // longer "fast".
            if (seconds < TIMING_EXCELLENT) {
                msg = msg + " " + getResources().getString(R.string.score_lightning);
            } else if (seconds < TIMING_GOOD) {
                msg = msg + " " + getResources().getString(R.string.score_fast);
            } else {
                msg = msg + " " + getResources().getString(R.string.score_try_quicker);
            }
        }
        String resultLine = msg + "\n";

        int sound;
        int stars;
        // The stars are 5 for 10 right answers under 20 s, 4 for at least 9 right under 40 s, 3
        // for 9 or more otherwise, 2 for exactly 8, and 1 for everything else.
        if (rightAnswers == 10 && seconds < TIMING_EXCELLENT) {
            sound = R.raw.applause;
            stars = 5;
        } else if (rightAnswers >= 9 && seconds < TIMING_GOOD) {
            sound = R.raw.tada;
            stars = 4;
        } else if (rightAnswers > 8) {
            sound = R.raw.rooster;
            stars = 3;
        } else if (rightAnswers > 7) {
            sound = R.raw.rimshot;
            stars = 2;
        } else {
            sound = R.raw.loser;
            stars = 1;
        }
        log_dbg("Score: " + stars + " stars - " + rightAnswers + " right answers, time: " + seconds + " seconds");

        final MediaPlayer player = _setting_audio ? MediaPlayer.create(getApplicationContext(), sound) : null;
        if (player != null) {
            player.start();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setUsage(AudioAttributes.USAGE_GAME).build());
            } else {
                setAudioAttributesDeprecated(player, AudioManager.STREAM_MUSIC);
            }
        }

        log_dbg("Open score dialog - score: " + rightAnswers + ", time: " + seconds);
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.result_feedback, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
        final AlertDialog dialog;
        try {
            // If the dialog fails to show, the sound is released and the flag cleared, so the
            // pending engine timer notifies the engine itself.
            dialog = builder.show();
        } catch (Exception e) {
            log_err("Failed to open set end dialog - " + e.getMessage());
            if (player != null) {
                player.release();
            }
            _feedback_running = false;
            return;
        }
        // Closing the dialog in any way stops and releases the sound, lets the engine go on, and
        // clears the feedback flag, in that order.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                log_dbg("Close score dialog");
                if (player != null) {
                    player.stop();
                    player.release();
                }
                _engine.onTimerEnd();
                _feedback_running = false;
            }
        });

        TextView lineView = dialog.findViewById(R.id.result_line);
        lineView.setTypeface(Typeface.createFromAsset(getAssets(), "LondrinaSolid-Regular.ttf"));
        lineView.setTextSize(24);
        lineView.setTextColor(Color.YELLOW);
        lineView.setText(resultLine);

        TextView closeView = dialog.findViewById(R.id.result_close);
        closeView.setTextSize(18);
        closeView.setTextColor(Color.YELLOW);
        closeView.setText("  X ");
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        /** Fill the stars one by one */
        final RatingBar starBar = dialog.findViewById(R.id.result_stars);
        starBar.setNumStars(5);
        starBar.setMax(5);
        // It ticks every 500 ms and raises the progress by one per tick up to the star count. The
        // two extra intervals leave room for the ticks from 0 to stars. For example, 3 stars give
        // a 2500 ms timer.
        new CountDownTimer((stars + 2) * 500, 500) {
            int count = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                if (count <= stars) {
                    starBar.setProgress(count);
                }
                count++;
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /** Open the options menu anchored on button 10 */
    private void showOptionsPopup() {
        PopupMenu popup = new PopupMenu(this, _buttons[10]);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                switch (item.getItemId()) {
                    case R.id.menu_about: {
                        PackageInfo pckg = getPackageInfo(getPackageManager());
                        String version;
                        int versionCode = 0;
                        if (pckg != null) {
                            version = pckg.versionName;
                            versionCode = getVersionCode(pckg);
                        } else {
                            version = "";
                        }
                        log_dbg("Select menu - about " + version + " (" + versionCode + ")");
                        AboutDialog dlg = new AboutDialog();
                        Bundle args = new Bundle();
                        args.putString("version", version);
                        args.putInt("versionCode", versionCode);
                        args.putString("screen_info", "");
                        dlg.setArguments(args);
                        dlg.show(getSupportFragmentManager(), "com.elrivex.littleprofessor.about_dlg");
                        return true;
                    }
                    case R.id.menu_exit:
                        log_dbg("Select menu - quit");
                        finish();
                        return true;
                    case R.id.menu_level: {
                        log_dbg("Select menu - level");
                        int level = getLevel(prefs);
                        LevelDialog dlg = new LevelDialog();
                        Bundle args = new Bundle();
                        args.putInt("prevLevel", level);
                        args.putInt("level_limit", _level_limit);
                        dlg.setArguments(args);
                        dlg.show(getSupportFragmentManager(), "com.elrivex.littleprofessor.level_dlg");
                        return true;
                    }
                    case R.id.menu_operation: {
                        log_dbg("Select menu - operation");
                        OperationDialog dlg = new OperationDialog();
                        Bundle args = new Bundle();
                        // In calculator mode the dialog's preselected operation is 7, the code
                        // used for calculator mode.
                        if (_engine.getEngineMode() == Engine.EngineMode.Calculator) {
                            args.putInt("prevOp", Engine.BTN_MOD);
                        } else {
                            args.putInt("prevOp", getOperation(prefs));
                        }
                        dlg.setArguments(args);
                        dlg.show(getSupportFragmentManager(), "com.elrivex.littleprofessor.op_dlg");
                        return true;
                    }
                    case R.id.menu_settings: {
                        log_dbg("Select menu - settings");
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        intent.putExtra("com.elrivex.littleprofessor_set.lel", _level_limit);
                        // The professor operation is remembered, because in calculator mode the
                        // stored operation is replaced by 7 for the settings screen.
                        _prev_op = getOperation(prefs);
                        /** Calculator mode is shown as operation 7 in the settings */
                        if (_engine.getEngineMode() == Engine.EngineMode.Calculator) {
                            setOperationPref(Engine.BTN_MOD);
                        }
                        startActivityForResult(intent, SETTING_REQUEST);
                        return true;
                    }
                    default:
                        log_err("Select menu - unknown");
                        return false;
                }
            }
        });
        popup.getMenuInflater().inflate(R.menu.activity_main, popup.getMenu());
        popup.show();
    }

    /** Open the options menu, retry once after a short delay on failure */
    @Override
    public void OnOpenMenu() {
        // A click on button 11 goes first through the normal click path, which leaves setting mode
        // if it is active.
        onClick(findViewById(R.id.calc_btn_11));
        try {
            showOptionsPopup();
        } catch (Exception e) {
            log_warn("OnOpenMenu: failed - " + e.getMessage());
            // If showing the menu throws, it is retried once after 200 ms on the main thread, and
            // a second failure is only logged.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showOptionsPopup();
                    } catch (Exception ex) {
                        log_err("OnOpenMenu: failed again - " + ex.getMessage());
                    }
                }
            }, 200);
        }
    }

    /** Calculator button click - feedback and pass on to the engine */
    @Override
    public void onClick(View view) {
        // Clicks are ignored while paused and while an engine delay runs.
        if (!_running) {
            return;
        }
        if (_timer_running) {
            return;
        }
        Object tag = view.getTag();
        if (tag == null || tag.getClass() != Integer.class) {
            log_err("Button with unassigned tag clicked");
            return;
        }
        int button = (Integer) tag;
        if (button < 0 || button >= 16) {
            log_err("Unknown button clicked, id=" + button);
            return;
        }
        if (_setting_buttonClick) {
            // The system services are fetched lazily on the first click that needs them and cached
            // afterwards.
            if (_am == null) {
                _am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            if (_am != null) {
                _am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
            }
        }
        if (_setting_buttonHaptic) {
            if (_vb == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    _vb = ((VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
                } else {
                    _vb = getVibratorDeprecated();
                }
            }
            if (_vb != null) {
                // EFFECT_CLICK needs API 29, and one-shot effects need API 26. Older versions fall
                // back to a plain 50 ms vibration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    _vb.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    _vb.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrateDeprecated();
                }
            }
        }
        log_dbg("Button: " + Engine.buttonCodeToString(button));
        // Setting mode is updated before the engine sees the button, so the background already
        // matches when the engine reacts.
        onButtonClickSettingMode(button);
        _engine.handleButton(button);
    }

    /** Track setting mode - entered with button 10, left with button 11 */
    private void onButtonClickSettingMode(int button) {
        // Button 10 starts setting mode and clears the digit history. The setting-mode image is
        // shown and the display is left-aligned.
        if (button == Engine.BTN_SET) {
            _setting_mode = true;
            _history = 0;
            setBackgroundBitmap(true);
            _text_view.setGravity(Gravity.LEFT);
        } else if (_setting_mode) {
            if (button >= 0 && button <= 9) {
                // Digits build a decimal number, for example 1 then 2 gives 12. Any other button
                // except 11 clears it.
                _history = _history * 10 + button;
            } else if (button != Engine.BTN_EQL) {
                _history = 0;
            }
            log_dbg("Set mode history: " + _history);
            // Button 11 leaves setting mode and restores the normal image for the current engine
            // mode.
            if (button == Engine.BTN_EQL) {
                _setting_mode = false;
                _history = 0;
                setBackgroundBitmap(false);
            }
        }
    }

    /** Read the settings back after the settings activity */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTING_REQUEST) {
            // After a recreation the result comes before the first layout pass builds the views,
            // so the layout callback handles it then.
            if (_text_view == null) {
                _settings_result_pending = true;
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            _setting_buttonClick = prefs.getBoolean("button_click", false);
            log_dbg("Settings result: " + (_setting_buttonClick ? "enable" : "disable") + " button click");
            _setting_buttonHaptic = prefs.getBoolean("button_haptic", false);
            log_dbg("Settings result: " + (_setting_buttonHaptic ? "enable" : "disable") + " button haptic feedback");
            _setting_audio = prefs.getBoolean("audio_setting", true);
            log_dbg("Settings result: " + (_setting_audio ? "enable" : "disable") + " audio");
            _setting_feedback = prefs.getBoolean("feedback_dialog", true);
            log_dbg("Settings feedback: " + (_setting_feedback ? "enable" : "disable") + " feedback dialog");
            int level = getLevel(prefs);
            _engine.setDifficultyLevel(level);
            int op = getOperation(prefs);
            // Operation 7 means calculator mode. The engine gets back the operation remembered
            // before the settings opened, so a later switch to professor mode keeps it.
            if (op == Engine.BTN_MOD) {
                _engine.setOperation(_prev_op);
            }
            OnSelectOperationFromDialog(op);
        } else {
            log_warn("Unknown activity result: requestCode=" + requestCode + ", resultCode=" + resultCode);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Operation 7 selects the calculator mode, other operations the professor mode */
    @Override
    public void OnSelectOperationFromDialog(int op) {
        log_dbg("Operation dialog result: set operation to " + Engine.buttonCodeToString(op));
        // Operation 7 switches to calculator mode and leaves the engine operation unchanged. Any
        // other value starts a new exercise set with that operation.
        if (op == Engine.BTN_MOD) {
            _engine.setEngineMode(Engine.EngineMode.Calculator);
            _engine.startCalculatorMode();
        } else {
            _engine.setEngineMode(Engine.EngineMode.Professor);
            _engine.setOperation(op);
            _engine.startNewExerciseSet();
        }
        setBackgroundBitmap(false);
        // This writes the engine mode, level and operation back to the preferences and sets the
        // display alignment.
        OnSettingChanged();
    }

    @Override
    public void OnSelectLevelFromDialog(int level) {
        log_dbg("Level dialog result: set level to " + level);
        _engine.setDifficultyLevel(level);
        setLevelPref(level);
        // A level change restarts the exercise set only in professor mode.
        if (_engine.getEngineMode() == Engine.EngineMode.Professor) {
            _engine.startNewExerciseSet();
        }
    }

    private Engine.EngineMode getEngineMode(SharedPreferences prefs) {
        int type = prefs.getInt("engine_type", Engine.EngineMode.Professor.ordinal());
        Engine.EngineMode mode;
        try {
            // An index outside the enum range throws, and the catch falls back to professor mode.
            mode = Engine.EngineMode.values()[type];
        } catch (Exception e) {
            log_warn("Settings: illegal engine type " + type);
            mode = Engine.EngineMode.Professor;
        }
        return mode;
    }

    private void setEngineMode(Engine.EngineMode mode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("engine_type", mode.ordinal());
        editor.apply();
    }

    private int getLevel(SharedPreferences prefs) {
        String str = prefs.getString("list_level", Engine.LEVEL_MIN_STR);
        int level;
        try {
            // A stored value that is not a number falls back to level 1. Numbers out of range are
            // returned as they are.
            level = Integer.parseInt(str);
            log_dbg("Settings: level=" + level);
        } catch (NumberFormatException e) {
            log_warn("Settings: level=1 chaned from '" + str + "'");
            level = Engine.LEVEL_MIN;
        }
        return level;
    }

    private void setLevelPref(int level) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("list_level", String.valueOf(level));
        editor.apply();
    }

    private int getOperation(SharedPreferences prefs) {
        String str = prefs.getString("list_operation", SETTING_OPERATION_DEFAULT);
        int op;
        try {
            // A stored value that is not a number falls back to operation 12, the default.
            op = Integer.parseInt(str);
            log_dbg("Settings: operation=" + (op == Engine.BTN_MIX ? "mixed" : Engine.buttonCodeToString(op)));
        } catch (NumberFormatException e) {
            log_warn("Settings: operation=12 chaned from '" + str + "'");
            op = Engine.BTN_ADD;
        }
        return op;
    }

    private void setOperationPref(int op) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("list_operation", Integer.toString(op));
        editor.apply();
    }

    /** Load the calculator image for setting mode, calculator mode or professor mode, scaled
     *  to fit the display */
    private Bitmap setBackgroundBitmap(boolean settingMode) {
        // Setting mode takes priority over the engine mode when the image is chosen.
        int resId = settingMode ? R.drawable.professor_set
                : _engine.getEngineMode() == Engine.EngineMode.Calculator ? R.drawable.professor_calc
                : R.drawable.professor;
        // The bitmap is decoded already scaled, with the same fitting rule as onCreateDisplay.
        // That rule uses the 800x1280 base size, minus the ad height.
        float scale = Math.min(_displayWidth / (float) BMP_WIDTH,
                (_displayHeight - GetAdsHeight()) / (float) BMP_HEIGHT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inTargetDensity = _displayDpi;
        // The decoder scales by inTargetDensity / inDensity, which is about equal to scale. For
        // example, 420 dpi and a scale of 1.35 give an inDensity of 311, so an 800-pixel-wide
        // source comes out about 1080 wide.
        options.inDensity = Math.round(_displayDpi / scale);
        log_dbg("Set background: target dpi=" + options.inTargetDensity + ", in dpi=" + options.inDensity);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, options);
        // This needs _image_view to exist already, so it is called only after onCreateDisplay has
        // created it.
        _image_view.setImageBitmap(bmp);
        log_dbg("Set background: " + bmp.getWidth() + "x" + bmp.getHeight() + ", density: " + bmp.getDensity());
        return bmp;
    }

    /** Load the mustache image scaled to the display */
    private Bitmap setMustacheBitmap() {
        float scale = Math.min(_displayWidth / (float) BMP_WIDTH,
                (_displayHeight - GetAdsHeight()) / (float) MUSTACHE_HEIGHT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inTargetDensity = _displayDpi;
        options.inDensity = Math.round(_displayDpi / scale);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mustache, options);
        _mustache_view.setImageBitmap(bmp);
        log_dbg("Set mustache: " + bmp.getWidth() + "x" + bmp.getHeight() + ", density: " + bmp.getDensity());
        return bmp;
    }

    public float GetAdsHeight() {
        // 50 dp is converted with the logical density, for example 50 * 2.625 = 131.25 pixels.
        // With no ads the height is 0, and the layout code checks for that to centre the image.
        if (Config.showAds()) {
            // convert the height of the ad view from density independent pixels (dp) to pixels
            return ADS_HEIGHT * _displayDensity;
        }
        return 0;
    }

    public void OpenWhatsNewDialog (SharedPreferences pref) {
        int    versionCode = getVersionCode (null);
        int    preVersionCode = Integer.parseInt (pref.getString ("prev_version", "0"));
        log_dbg ("Current version: " + versionCode + ", Previous version: " + preVersionCode);

        // The stored version is updated on any change, including a downgrade.
        if (preVersionCode != versionCode) {
            SharedPreferences.Editor editor = pref.edit();
            log_dbg ("Set package version setting to " + versionCode);
            editor.putString("prev_version", String.valueOf(versionCode));
            editor.apply();

            /** Open the version history dialog for every update of the app */
            if ((preVersionCode < versionCode) && (preVersionCode != 0)) {
                DialogFragment dlg = new WhatsNewDialog();
                dlg.show (getSupportFragmentManager(), "com.elrivex.littleprofessor.whats_new_dlg");
            }
        }
    }

    /** Get device display from window manager */
    @SuppressWarnings("deprecation")
    private Display getDisplayDeprecated() {
        return getWindowManager().getDefaultDisplay();
    }

    /** Get display metrics from the actual display in deprecated form */
    @SuppressWarnings("deprecation")
    private void getMetricsDeprecated (Display disp, DisplayMetrics metrics) {
        disp.getMetrics(metrics);
    }

    /** Set text appearance in the form deprecated in API 23 */
    @SuppressWarnings("deprecation")
    private void setTextAppearanceDeprecated (TextView tv, int appearance) {
        tv.setTextAppearance (getApplicationContext(), appearance);
    }

    @SuppressWarnings("deprecation")
    private void removeGlobalOnLayoutListenerDeprecated (ViewTreeObserver obs,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        obs.removeGlobalOnLayoutListener(listener);
    }

    @SuppressWarnings("deprecation")
    private int getVersionCodeDeprecated (PackageInfo pkg) {
        return pkg.versionCode;
    }

    /** Get standard vibrator from the operating system */
    @SuppressWarnings("deprecation")
    private Vibrator getVibratorDeprecated() {
        return (Vibrator)getSystemService (Context.VIBRATOR_SERVICE);
    }

    /** Short vibration in the form deprecated in API 26 */
    @SuppressWarnings("deprecation")
    private void vibrateDeprecated() {
        _vb.vibrate (50);
    }

    /** Set media player stream type in the form used before API 21 */
    @SuppressWarnings("deprecation")
    private void setAudioAttributesDeprecated (MediaPlayer player, int streamType) {
        player.setAudioStreamType (streamType);
    }
}
