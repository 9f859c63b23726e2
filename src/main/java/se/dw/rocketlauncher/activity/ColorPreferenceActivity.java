/*
 * Settings screen for choosing where the theme colour comes from: the default colours, a custom
 * colour from the picker, or colours taken from the wallpaper. A setContentView override wraps
 * each preference layout in a frame with a toolbar and stores that toolbar. onCreate and the click
 * handlers then recolour the toolbar as the choice changes, and onResume repaints it on return
 * from the picker.
 */
package se.dw.rocketlauncher.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.settings.Settings;

public class ColorPreferenceActivity extends PreferenceActivity {

    private Toolbar mActionBar;
    ProgressDialog progressDialogPro;

    /**
     * Inflates the settings frame without attaching it, configures its toolbar, inflates the
     * requested layout into content_wrapper, and installs the frame as the window content.
     * mActionBar is assigned only here, so every later use depends on this having run first.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.settings_activity, new LinearLayout(this), false);


            mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);


        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.setBackgroundColor(App.get().getColorPrimary());
        mActionBar.setTitleTextColor(getResources().getColor(R.color.colorSecondary));
        mActionBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.rgb(255, 255, 255),
                PorterDuff.Mode.MULTIPLY);
        mActionBar.getNavigationIcon().setColorFilter(filter);

        // The bunlock view in the shared frame is hidden on this screen.
        contentView.findViewById(R.id.bunlock).setVisibility(View.INVISIBLE);
        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        getWindow().setContentView(contentView);




        // Created alongside the frame; no other code here shows or dismisses it.
        progressDialogPro = new ProgressDialog(this);



    }

    @Override
    protected void onResume() {
        super.onResume();
        mActionBar.setBackgroundColor(App.get().getColorPrimary());

    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle icicle) {

        // The theme is set before super.onCreate builds the views. The title line below relies on
        // setContentView having run during that call.
        if (Settings.getThemeDark()) {
            setTheme(R.style.PreferenceThemeDark);
        } else {
            setTheme(R.style.PreferenceThemeLight);
        }

        super.onCreate(icicle);

        mActionBar.setTitle(getString(R.string.set_themecolors));

        addPreferencesFromResource(R.xml.settings_colors);

        // Each option writes both flags, so at most one colour source is on, then recolours the
        // toolbar. Returning false leaves the click to the default preference handling.
        findPreference("c_1").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Settings.setThemeGetWallpaperColors(false);
                Settings.setThemeCustomColor(false);
                mActionBar.setBackgroundColor(App.get().getColorPrimary());
                return false;
            }
        });

        findPreference("c_2").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Settings.setThemeGetWallpaperColors(false);
                // The custom option opens the picker instead of recolouring here; onResume updates
                // the toolbar when the user comes back.
                Settings.setThemeCustomColor(true);
                Intent i = new Intent(ColorPreferenceActivity.this, ColorPickerActivity.class);
                startActivity(i);
                return false;
            }
        });

        findPreference("c_3").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Settings.setThemeGetWallpaperColors(true);
                Settings.setThemeCustomColor(false);
                mActionBar.setBackgroundColor(App.get().getColorPrimary());
                return false;
            }
        });

        }



    }
