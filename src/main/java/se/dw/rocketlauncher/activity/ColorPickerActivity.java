/*
 * Lets the user pick a theme colour in one of three ways: four ARGB seek bars, a row of preset
 * swatches, or tapping a point on the device wallpaper. The result is previewed live in two
 * swatches and the status bar. The fields red, green, blue and alpha are the shared state:
 * wallpaper touches, swatch clicks and the seek bar callback all write them, and onProgressChanged
 * repaints the previews from them. Values are loaded from shared preferences in onCreate and
 * written by saveValues, reached through colorSelect or the Save button of the back-press dialog;
 * both then close the activity.
 */
package se.dw.rocketlauncher.activity;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.settings.Settings;

public class ColorPickerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private SeekBar redSeekBar, blueSeekBar, greenSeekBar, alphaSeekBar;
    /**
     * Current colour channels, each 0 to 255. They drive the previews and the saved hex string,
     * and onProgressChanged keeps them equal to the seek bar progress.
     */
    private int red, green, blue, alpha;
    private TextView redToolTip, blueToolTip, greenToolTip, alphaToolTip;
    private View colorView, colorViewDark;
    /**
     * Scratch holder for the thumb bounds of whichever bar is being positioned; it is overwritten
     * for each bar rather than kept per bar.
     */
    private Rect thumbRect;
    private Window window;
    private Display display;
    private ImageViewTouch ivbg;

    private static final String TAG = "ColorPickerActivity";

    private Handler handler;
    /**
     * Pushes the channel fields into the bars and labels. It is posted with a delay from the
     * wallpaper touch handler, so a burst of taps collapses into one update.
     */
    private Runnable updateSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            updateSeekBars(alpha, red, green, blue);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // Translucent status and navigation bars let the wallpaper image draw behind the system
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();

            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.layout_color_picker);
        // With no translucent navigation bar there is nothing to pad under, so the spacer shrinks
        // to 8; LayoutParams height is in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Utilities.hasTranslucentNavBar()) {
            ViewGroup.LayoutParams params = findViewById(R.id.nav_bar_padding).getLayoutParams();
            params.height = 8;
            findViewById(R.id.nav_bar_padding).setLayoutParams(params);
        }
        colorView = findViewById(R.id.colorView);
        colorViewDark = findViewById(R.id.colorViewDark);

        // Before KitKat the translucent flags above are not applied, so both preview strips are
        // shortened by 25dp and re-padded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            colorView.getLayoutParams().height -= Utilities.dpToPx(25);
            colorView.setPadding(Utilities.dpToPx(100), 0, 0, 0);
            colorViewDark.getLayoutParams().height -= Utilities.dpToPx(25);
            colorViewDark.setPadding(0, 0, 0, 0);
        }

        // Kept so every repaint can check rotation before tinting the status bar.
        display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        ivbg = (ImageViewTouch) findViewById(R.id.ivbg);
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // Reading the wallpaper needs storage permission here. Without it the image view is given
        // no wallpaper and only a log line records the failure.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Permission error, cant get wallpaper for color picking");
        } else {


        Drawable d = wpm.getDrawable();
        ivbg.setImageDrawable(d);
        ivbg.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        }


        // The dark theme swaps the pager and navigation spacer backgrounds to dark grey.
        if (Settings.getThemeDark()) {
            findViewById(R.id.pager).setBackgroundColor(Color.DKGRAY);
            findViewById(R.id.nav_bar_padding).setBackgroundColor(Color.DKGRAY);
        }

        ivbg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // Multi-touch goes straight back to the image view so pinch zoom keeps working.
                // Every path returns false, so the view's own pan and zoom handling also sees
                // single taps.
                if (event.getPointerCount() > 1) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float[] coord = new float[] {x, y};

                    ImageViewTouch imageView = (ImageViewTouch) v;

                    // The image matrix holds the current zoom and pan, and inverting it maps the
                    // view-space touch point back into bitmap pixels. For example, at 2x zoom with
                    // no pan, a tap at (400, 300) lands on pixel (200, 150).
                    Matrix matrix = new Matrix();
                    imageView.getImageMatrix().invert(matrix);
                    matrix.mapPoints(coord);

                    int srcX = (int) coord[0];
                    int srcY = (int) coord[1];

                    try {
                        // The cast fails for a wallpaper that is not a BitmapDrawable, and a
                        // missing drawable throws as well. The catch below prints either failure
                        // and leaves the colour unchanged, since the channels are assigned only
                        // after getPixel succeeds.
                        final Bitmap bmp = ((BitmapDrawable) ((ImageView) v)
                                .getDrawable()).getBitmap();

                        // Clamp to the bitmap bounds
                        if (srcX < 0) {
                            srcX = 0;
                        } else if (srcX > bmp.getWidth() - 1) {
                            srcX = bmp.getWidth() - 1;
                        }
                        // The same clamp applies to rows. On a 1920-high bitmap, srcY 2000 becomes
                        // 1919 and -5 becomes 0, so getPixel always gets valid coordinates even
                        // for taps outside the image.
                        if (srcY < 0) {
                            srcY = 0;
                        } else if (srcY > bmp.getHeight() - 1) {
                            srcY = bmp.getHeight() - 1;
                        }

                        int pixel = bmp.getPixel(srcX, srcY);

                        // Only RGB is taken from the wallpaper; alpha keeps whatever value it had
                        // before.
                        red = Color.red(pixel);
                        green = Color.green(pixel);
                        blue = Color.blue(pixel);

                        // Cancelling the pending update before posting a new one means only the
                        // last tap within 100 ms reaches the seek bars.
                        handler.removeCallbacks(updateSeekBarRunnable);
                        handler.postDelayed(updateSeekBarRunnable, 100);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                } else return false;
            }
        });

        SharedPreferences sharedPrefs = App.get().getSharedPreferences();

        // Saved channels default to an opaque dark red (140, 20, 20, alpha 255) when nothing has
        // been stored yet.
        red = sharedPrefs.getInt("RED_COLOR", 140);
        green = sharedPrefs.getInt("GREEN_COLOR", 20);
        blue = sharedPrefs.getInt("BLUE_COLOR", 20);
        alpha = sharedPrefs.getInt("ALPHA_COLOR", 255);

        // Kept for status bar tinting from the listeners below.
        window = this.getWindow();

        findViewById(R.id.selectedDay).setVisibility(View.INVISIBLE);
        findViewById(R.id.selectedNight).setVisibility(View.INVISIBLE);

        redSeekBar = (SeekBar) findViewById(R.id.redSeekBar);
        greenSeekBar = (SeekBar) findViewById(R.id.greenSeekBar);
        blueSeekBar = (SeekBar) findViewById(R.id.blueSeekBar);
        alphaSeekBar = (SeekBar) findViewById(R.id.alphaSeekBar);

        redToolTip = (TextView) findViewById(R.id.redToolTip);
        greenToolTip = (TextView) findViewById(R.id.greenToolTip);
        blueToolTip = (TextView) findViewById(R.id.blueToolTip);
        alphaToolTip = (TextView) findViewById(R.id.alphaToolTip);

        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        // This must run after the bars and labels are found above. Each setProgress calls
        // onProgressChanged when the value actually changes, which also positions that bar's label
        // and repaints the previews.
        updateSeekBars(alpha, red, green, blue);

        // The previews are painted directly as well, because onProgressChanged fires only for bars
        // whose value changed, and possibly for none.
        int color = Color.argb(alpha, red, green, blue);
        int darkColor = Utilities.darkenColor(color);

        colorView.setBackgroundColor(color);
        colorViewDark.setBackgroundColor(darkColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar is tinted only in the natural rotation, using the colour darkened
            // twice: once for the dark swatch and once more here.
            if (display.getRotation() == Surface.ROTATION_0) {
                window.setStatusBarColor(Utilities.darkenColor(darkColor));
            }
        }

        final LinearLayout colorContainer = (LinearLayout) findViewById(R.id.colorcontainer);
        // Each entry of the materialColors array becomes a 35dp square button appended to the
        // swatch row.
        for (final int materialcolor : App.get().getResources().getIntArray(
                R.array.materialColors)) {
            Button colorButton = new Button(this);
            colorButton.setText("");
            colorButton.setBackgroundColor(materialcolor);
            colorButton.setHeight(Utilities.dpToPx(35));
            colorButton.setWidth(Utilities.dpToPx(35));
            colorButton.setPadding(0, 0, Utilities.dpToPx(2), 0);
            colorContainer.addView(colorButton);
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A preset sets all four channels, including alpha from the array entry, and
                    // then the bars. Their setProgress calls re-enter onProgressChanged, which
                    // repaints again from the same fields.
                    int color = materialcolor;
                    int darkColor = Utilities.darkenColor(color);
                    colorView.setBackgroundColor(color);
                    colorViewDark.setBackgroundColor(darkColor);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (display.getRotation() == Surface.ROTATION_0) {
                            window.setStatusBarColor(Utilities.darkenColor(darkColor));
                        }
                    }
                    red = Color.red(color);
                    green = Color.green(color);
                    blue = Color.blue(color);
                    alpha = Color.alpha(color);
                    redSeekBar.setProgress(red);
                    greenSeekBar.setProgress(green);
                    blueSeekBar.setProgress(blue);
                    alphaSeekBar.setProgress(alpha);

                }
            });
        }
    }

    /**
     * The parameters shadow the fields of the same names, and the callers pass the fields
     * themselves. Labels get plain decimal text, for example "140".
     */
    private void updateSeekBars(int alpha, int red, int green, int blue) {
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        alphaSeekBar.setProgress(alpha);

        redToolTip.setText("" + red);
        greenToolTip.setText("" + green);
        blueToolTip.setText("" + blue);
        alphaToolTip.setText("" + alpha);
    }

    /**
     * Called on every focus change, including when the window first gains focus after layout. It
     * re-anchors each label over its bar's thumb using the current channel values, with a leftward
     * shift that depends on how many digits the value has.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {// position the tooltips over the seek bar thumbs
        thumbRect = redSeekBar.getThumb().getBounds();
        if (red < 10) {
            redToolTip.setX(thumbRect.exactCenterX() + redSeekBar.getPaddingLeft());
        } else if (red < 100) {
            redToolTip.setX(thumbRect.exactCenterX() + redSeekBar.getPaddingLeft()
                    - (redToolTip.getTextSize() / 3));
        } else {
            redToolTip.setX(thumbRect.exactCenterX());
        }

        thumbRect = greenSeekBar.getThumb().getBounds();
        if (green < 10) {
            greenToolTip.setX(thumbRect.exactCenterX() + greenSeekBar.getPaddingLeft());
        } else if (green < 100) {
            greenToolTip.setX(thumbRect.exactCenterX() + greenSeekBar.getPaddingLeft()
                    - (greenToolTip.getTextSize() / 3));
        } else {
            greenToolTip.setX(thumbRect.exactCenterX());
        }

        thumbRect = blueSeekBar.getThumb().getBounds();
        if (blue < 10) {
            blueToolTip.setX(thumbRect.exactCenterX() + blueSeekBar.getPaddingLeft());
        } else if (blue < 100) {
            blueToolTip.setX(thumbRect.exactCenterX() + blueSeekBar.getPaddingLeft()
                    - (blueToolTip.getTextSize() / 3));
        } else {
            blueToolTip.setX(thumbRect.exactCenterX());
        }

        thumbRect = alphaSeekBar.getThumb().getBounds();
        if (alpha < 10) {
            alphaToolTip.setX(thumbRect.exactCenterX() + alphaSeekBar.getPaddingLeft());
        } else if (alpha < 100) {
            alphaToolTip.setX(thumbRect.exactCenterX() + alphaSeekBar.getPaddingLeft()
                    - (alphaToolTip.getTextSize() / 3));
        } else {
            alphaToolTip.setX(thumbRect.exactCenterX());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Bars are told apart by view id; each branch stores its channel, relabels it and moves
        // the label over the thumb. Wider labels shift further left: under 10 there is no shift,
        // under 100 a third of the text size, otherwise half. With 36px text that is 0, 12 or 18
        // pixels.
        if (seekBar.getId() == R.id.redSeekBar) {
            red = progress;
            redToolTip.setText("" + red);
            thumbRect = seekBar.getThumb().getBounds();

            if (progress < 10) {
                redToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft());
            } else if (progress < 100) {
                redToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (redToolTip.getTextSize() / 3));
            } else {
                redToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (redToolTip.getTextSize() / 2));
            }

        } else if (seekBar.getId() == R.id.greenSeekBar) {
            green = progress;
            greenToolTip.setText("" + green);
            thumbRect = seekBar.getThumb().getBounds();

            if (progress < 10) {
                greenToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft());
            } else if (progress < 100) {
                greenToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (greenToolTip.getTextSize() / 3));
            } else {
                greenToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (greenToolTip.getTextSize() / 2));
            }
        } else if (seekBar.getId() == R.id.blueSeekBar) {
            blue = progress;
            blueToolTip.setText("" + blue);

            thumbRect = seekBar.getThumb().getBounds();

            if (progress < 10) {
                blueToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft());
            } else if (progress < 100) {
                blueToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (blueToolTip.getTextSize() / 3));
            } else {
                blueToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (blueToolTip.getTextSize() / 2));
            }
        } else if (seekBar.getId() == R.id.alphaSeekBar) {
            alpha = progress;
            alphaToolTip.setText("" + alpha);

            thumbRect = seekBar.getThumb().getBounds();

            if (progress < 10) {
                alphaToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft());
            } else if (progress < 100) {
                alphaToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (alphaToolTip.getTextSize() / 3));
            } else {
                alphaToolTip.setX(thumbRect.exactCenterX() + seekBar.getPaddingLeft()
                        - (alphaToolTip.getTextSize() / 2));
            }

        }
        // Every change, whether from the user or from setProgress, rebuilds the ARGB colour from
        // all four fields and repaints both previews.
        int color = Color.argb(alpha, red, green, blue);
        int darkColor = Utilities.darkenColor(color);
        colorView.setBackgroundColor(color);
        colorViewDark.setBackgroundColor(darkColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (display.getRotation() == Surface.ROTATION_0) {
                window.setStatusBarColor(Utilities.darkenColor(darkColor));
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves the current channels and closes the picker.
     */
    public void colorSelect(View v) {
        saveValues();
        finish();
    }

    @Override
    public void onBackPressed() {

        // Every exit path closes the activity. Exit and Save finish directly, and dismissing the
        // dialog in any way also finishes, so only Save keeps the new colour.
        new AlertDialog.Builder(this, Settings.getDialogTheme())
                .setTitle("Exit without saving new color?")
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveValues();
                        finish();

                    }
                }).show();
    }

    /**
     * Each channel is stored from its bar's progress, and a #aarrggbb hex string is built from the
     * fields, which onProgressChanged keeps equal to the bars. For example, 255, 140, 20, 20 gives
     * "#ff8c1414". apply writes asynchronously.
     */
    private void saveValues() {

        SharedPreferences.Editor editor = App.get().getSharedPreferences().edit();
        editor.putInt("RED_COLOR", redSeekBar.getProgress());
        editor.putInt("GREEN_COLOR", greenSeekBar.getProgress());
        editor.putInt("BLUE_COLOR", blueSeekBar.getProgress());
        editor.putInt("ALPHA_COLOR", alphaSeekBar.getProgress());
        editor.putString("customcolor", "" + String.format("#%02x%02x%02x%02x", alpha, red, green, blue));
        editor.apply();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
