/*
 * Builds the launcher's settings screen. The framework preference list is wrapped in a custom
 * toolbar layout, preferences load from XML, and click handlers open dialogs that write through
 * Settings or the app's shared preferences. Most handlers set App.refreshMainPagerOnResume so the
 * main screen rebuilds when it comes back into view; a few restart or recreate activities instead.
 * Backup runs on an AsyncTask that zips a preferences file, a Realm copy and two CSV exports, then
 * shares the archive through FileProvider. Restore runs in this order: file picker with request
 * code 123, name check in onActivityResult, confirmation dialog, unzip, then the files found are
 * copied back.
 */
package se.dw.rocketlauncher.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.GnuGeneralPublicLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import se.dw.rocketlauncher.Analytics;
import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Config;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.DialpadActivity;
import se.dw.rocketlauncher.Utilities.FakeHome;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.Utilities.theme.ThemeTools;
import se.dw.rocketlauncher.fragment.TaskFragment;
import se.dw.rocketlauncher.ml.DeepInspectorActivity;
import se.dw.rocketlauncher.objects.Pac;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.RealmHelper;
import se.dw.rocketlauncher.settings.Settings;

public class PreferenceActivity extends android.preference.PreferenceActivity {
    String TAG = "PreferenceActivity";
    /**
     * Assigned only inside setContentView. onCreate and onResume use it, so both depend on that
     * override having run first.
     */
    private Toolbar mActionBar;
    /**
     * One progress dialog shared by the backup task and the icon-theme update. It is created in
     * setContentView, and each user resets its title, style and max before showing it, because the
     * previous user may have left other values.
     */
    private ProgressDialog progressDialogPro;

    /**
     * Inflates the settings_activity wrapper around the requested layout so the toolbar sits above
     * the preference list. The wrapper is inflated against a throwaway LinearLayout with
     * attachToRoot false, so its layout params resolve without it being attached anywhere. Also
     * builds progressDialogPro and hooks up the hidden unlock button.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Custom the toolbar
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.settings_activity, new LinearLayout(this), false);

        // Set up the action bar.
        mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);
        // Setup  back button on toolbar
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            // The toolbar's back arrow only closes this activity; nothing is saved here because
            // every handler writes its own setting when confirmed.
            public void onClick(View view) {
                finish();
            }
        });
        // Colored once at inflation; onResume repeats this so a primary-color change made in
        // another screen shows on return.
        mActionBar.setBackgroundColor(App.get().getColorPrimary());
        mActionBar.setTitleTextColor(getResources().getColor(R.color.colorSecondary));
        mActionBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.MULTIPLY);
        mActionBar.getNavigationIcon().setColorFilter(colorFilter);

        // Put layout in and display toolbar
        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);

        // attachToRoot true makes the requested layout a child of content_wrapper, so it stays
        // below the toolbar inside one tree.
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
        // The window's setContentView is called directly because calling this class's own
        // setContentView would enter this override again and recurse.
        getWindow().setContentView(contentView);

        // Prepare our progress dialog
        progressDialogPro = new ProgressDialog(this);

        // Make the unlock pro view on the toolbar invisible
        ((Button) findViewById(R.id.bunlock)).setText("");
        // The button is blanked and made invisible, but the long-click listener below and the
        // click listener from onResume are still attached to it.
        findViewById(R.id.bunlock).setVisibility(View.INVISIBLE);
        findViewById(R.id.bunlock).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When premium is off, a code prompt opens; when it is already on, the long click
                // leads to the disable path instead.
                if (!Settings.isPremium()) {
                    final EditText et = new EditText(PreferenceActivity.this);
                    et.setHint("Unlock code");

                    new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme()).setTitle("Enter unlock code")
                            .setView(et)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The accepted codes are rebuilt on every confirmation and
                                    // matched with ArrayList.contains, so the comparison is exact
                                    // and case-sensitive; surrounding spaces make the entry fail.
                                    ArrayList<String> goodcodes = new ArrayList<String>();

                                    goodcodes.add("unlockme");
                                    goodcodes.add("brocode");
                                    goodcodes.add("thankyoumrtranslator");
                                    goodcodes.add("beta");

                                    if (goodcodes.contains(et.getText().toString())) {
                                        // The value written is the inverse of the flag read at
                                        // confirmation time. The prompt only opens while premium
                                        // is off, so in practice this turns premium on.
                                        boolean prem = !Settings.isPremium();
                                        Settings.setPremium(prem);
                                        Utilities.showToast(PreferenceActivity.this, "Premium = " + prem);

                                        // Save the code so we know how to disable premium
                                        App.get().getSharedPreferences().edit().putString("premium_code", "" + et.getText()).commit();

                                        // Closing the screen after a change means the next open
                                        // runs onCreate and onResume again with the new premium
                                        // state.
                                        finish();
                                    } else {
                                        // Wipe saved code
                                        App.get().getSharedPreferences().edit().putString("premium_code", "").commit();

                                        Utilities.showToast(PreferenceActivity.this, "Code not valid.");
                                    }
                                }
                            })
                            .show();
                } else {
                    clickUnlockWhenAlreadyPremium();
                }

                // Returning true consumes the long press, so the plain click listener does not
                // also fire for it.
                return true;
            }
        });
    }

    /**
     * Chooses between two dialogs from the stored premium_code. An empty value gives a plain
     * message with an Ok button. Any other value offers to switch premium off and reset what
     * depends on it. Reached from the long-click handler when premium is on, and from the plain
     * click bound in onResume whatever the premium state.
     */
    private void clickUnlockWhenAlreadyPremium() {
        // Check if we were enabled with code
        String code = App.get().getSharedPreferences().getString("premium_code", "");
        Toast.makeText(getApplicationContext(), "Code=" + code, Toast.LENGTH_SHORT).show();
        // The empty string is both the default for a missing key and the value every wipe writes,
        // so "never entered" and "wiped" lead to the same dialog.
        if (code.equals("")) {
            new AlertDialog.Builder(this, Settings.getDialogTheme())
                    .setTitle(R.string.dialog_unlock_title)
                    .setMessage(R.string.dialog_unlock_message).setPositiveButton("Ok", null).show();
        } else {
            new AlertDialog.Builder(this, Settings.getDialogTheme())
                    .setTitle("Disable code")
                    .setMessage("To disable the premium code press OK.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Wipe saved code
                            App.get().getSharedPreferences().edit().putString("premium_code", "").commit();

                            // Premium-only features are reset along with the flag: speed dial is
                            // turned off and the icon theme key is cleared. Passing null to
                            // putString removes the key, and showThemePackDialog writes that same
                            // key.
                            Settings.setPremium(false);
                            Settings.setSpeedDialEnabled(false);
                            App.get().getSharedPreferences().edit().putString("theme", null).commit();
                            // Set before finishing so the main screen rebuilds with the reset
                            // theme and features when it resumes.
                            App.refreshMainPagerOnResume = true;
                            finish();
                        }
                    }).setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Runs after onCreate on first show and again on every return. It recolors the toolbar,
     * rebinds the unlock click and re-enables the premium preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mActionBar.setBackgroundColor(App.get().getColorPrimary());
        // Add unlock pro click hook
        ((Button) findViewById(R.id.bunlock)).setText("");
        // A view keeps one click listener, so rebinding on each resume replaces the previous one
        // rather than stacking calls.
        findViewById(R.id.bunlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickUnlockWhenAlreadyPremium();
            }
        });

        // Make premium items active on resume
        enableDisable();
    }

    /**
     * Enables the theme pack preference and both speed dial preferences with no condition. It
     * looks them up by key inside their categories, so a category or key missing from the settings
     * XML would end in a NullPointerException here.
     */
    private void enableDisable() {
        PreferenceCategory cat = (PreferenceCategory) findPreference("category_theme");

        cat.findPreference("themepack").setEnabled(true);

        cat = (PreferenceCategory) findPreference("category_dialpad");

        cat.findPreference("speeddial").setEnabled(true);
        cat.findPreference("speeddialremove").setEnabled(true);
    }

    /**
     * Sets the theme, inflates the preferences and attaches every click handler. It then prunes
     * preferences that the API level or the current launch items make irrelevant.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that views inflated during it use the
        // dark or light style.
        if (Settings.getThemeDark()) {
            setTheme(R.style.PreferenceThemeDark);
        } else {
            setTheme(R.style.PreferenceThemeLight);
        }
        super.onCreate(savedInstanceState);

        // mActionBar is non-null here only because super.onCreate went through the setContentView
        // override above.
        mActionBar.setTitle(getTitle());

        // Must come before every findPreference call below; findPreference returns null for a key
        // that is not loaded.
        addPreferencesFromResource(R.xml.settings);

        // Set listeners for refreshing layout
        findPreference("prefTransition").setOnPreferenceClickListener(refreshGrid);
        // These preferences share refreshGrid, which only flags a main-screen rebuild and returns
        // false so their own default behavior still runs.
        findPreference("prefHistoryposition").setOnPreferenceClickListener(refreshGrid);
        findPreference("prefWidgetScreens").setOnPreferenceClickListener(refreshGrid);
        findPreference("setNavbarPadding2").setOnPreferenceClickListener(refreshGrid);
        findPreference("transparent_navbar").setOnPreferenceClickListener(refreshGrid);
        findPreference("prefAddLang").setOnPreferenceClickListener(refreshGrid);
        findPreference("prefAnimSpeed").setOnPreferenceClickListener(refreshGrid);

        // A Preference keeps one click listener, so this dialog listener replaces the refreshGrid
        // listener set for transparent_navbar above.
        findPreference("transparent_navbar").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Index 0 is not transparent and 1 is fully transparent, the same order the
                // onClick below maps back to settings.
                int current = Settings.getSystemBarsFullyTransparent() ? 1 : 0;

                AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme()).setTitle(R.string.set_nav_transparent_descr)
                        .setSingleChoiceItems(R.array.nav_transparent_list, current, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 1) {
                                    // transparent
                                    Settings.setSystemBarsFullyTransparent(true);
                                } else if (which == 0) {
                                    // not transparent
                                    Settings.setSystemBarsFullyTransparent(false);
                                }
                                // The flag is set before the restart attempt, so the main screen
                                // still rebuilds on its next resume even if the restart below
                                // fails.
                                App.refreshMainPagerOnResume = true;
                                dialog.dismiss();
                                // Finishing the main activity and this screen, then starting Main
                                // fresh, applies the bar setting from creation. Any exception in
                                // this sequence is caught and only shows a toast asking for an app
                                // restart.
                                try
                                {
                                    App.get().getMain().finish();
                                    PreferenceActivity.this.finish();
                                    Intent restart = new Intent(App.get(), Main.class);
                                    PreferenceActivity.this.startActivity(restart);
                                }
                                catch(Exception e )
                                {
                                    Toast.makeText(PreferenceActivity.this, "Your setting might not apply until a restart of the application.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null);


                builder.show();
                // Returning false leaves the preference's default click handling in place after
                // the dialog is shown.
                return false;
            }
        });
        findPreference("themeColorMode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Change theme
                int ct = 0;

                // Wallpaper colors take priority over custom colors when picking the preselected
                // row. For example, wallpaper off and custom on gives ct 1; both off gives 2, the
                // default-colors row.
                if (Settings.getThemeGetWallpaperColors())
                    ct = 0;
                else if (Settings.getThemeCustomColor())
                    ct = 1;
                else
                    ct = 2;


                new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme())
                        .setTitle(R.string.set_themecolors)
                        .setSingleChoiceItems(R.array.themeColor, ct,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each choice keeps the two flags mutually exclusive. Only
                                        // the custom row also opens ColorPickerActivity to pick
                                        // the colors.
                                        if (which == 2) {
                                            // Default colors
                                            Settings.setThemeGetWallpaperColors(false);
                                            Settings.setThemeCustomColor(false);
                                        } else if (which == 1) {
                                            // custom colors
                                            Settings.setThemeGetWallpaperColors(false);
                                            Settings.setThemeCustomColor(true);

                                            // Start custom color activity
                                            Intent colorpickeractivity = new Intent(PreferenceActivity.this, ColorPickerActivity.class);
                                            PreferenceActivity.this.startActivity(colorpickeractivity);

                                        } else if (which == 0) {
                                            // Wallpaper
                                            Settings.setThemeGetWallpaperColors(true);
                                            Settings.setThemeCustomColor(false);
                                        }

                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();

                return false;
            }
        });

        findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The Backup action sits on the negative button slot and Restore on the positive
                // slot. Restore hands off to a system file picker whose result returns through
                // onActivityResult.
                new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme())
                        .setTitle("Backup to your internal storage")
                        .setNegativeButton("Backup", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startBackupTask();
                            }
                        })
                        .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Show file picker
                                Intent intent = new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT);
                                // Request code 123 must match the value onActivityResult checks,
                                // or the picked file is ignored.
                                startActivityForResult(Intent.createChooser(intent, "Select a *.t9backup file"), 123);
                            }
                        })
                        .show();
                return false;
            }
        });

        findPreference("prefhide_tabs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // One-element arrays let the anonymous listeners change values captured from this
                // method. Nothing reaches Settings until OK is pressed, so Cancel discards the
                // toggles.
                final boolean sa[] = {Settings.getShowTabApps()};
                final boolean sc[] = {Settings.getShowTabContacts()};

                @SuppressWarnings("deprecation")
                AlertDialog.Builder adb = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme())
                        .setTitle(R.string.set_hidetabs)
                        .setMultiChoiceItems(new CharSequence[]{getString(R.string.set_tab_show_apps), getString(R.string.set_tab_show_contact)},
                                new boolean[]{sa[0], sc[0]}, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // Only two items exist: index 0 is the apps tab and any
                                        // other index is the contacts tab.
                                        if (which == 0)
                                            sa[0] = isChecked;
                                        else
                                            sc[0] = isChecked;
                                    }
                                })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.setShowTabApps(sa[0]);
                                Settings.setShowTabContacts(sc[0]);

                                App.refreshMainPagerOnResume = true;
                            }
                        }).setNegativeButton(R.string.cancel, null);

                adb.show();

                return false;
            }
        });

        findPreference("prefhide_nav").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Hide writes true and Show writes false; the neutral Cancel button writes nothing
                // and leaves the refresh flag alone.
                AlertDialog.Builder adb = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme()).setTitle(R.string.set_hidenavbar)
                        .setMessage(R.string.set_hidenavbar_descr_detailed)
                        .setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.setNavHidden(true);
                                App.refreshMainPagerOnResume = true;
                            }
                        })
                        .setNegativeButton(R.string.show, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.setNavHidden(false);
                                App.refreshMainPagerOnResume = true;
                            }
                        })
                        .setNeutralButton(R.string.cancel, null);

                adb.show();

                return false;
            }
        });

        findPreference("themeNightMode").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Change theme
                int ct = 0;

                // Reads the raw keys with true as the default for both, so a fresh install
                // preselects row 2. The pair dark off with timer on matches no branch and keeps ct
                // at 0. Example: themeDark true and themeDarkTimer false gives row 1.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.get());

                boolean nightmode = sharedPrefs.getBoolean("themeDark", true);
                boolean nightmodeTimer = sharedPrefs.getBoolean("themeDarkTimer", true);

                if (!nightmode && !nightmodeTimer)
                    ct = 0;
                else if (nightmode && !nightmodeTimer)
                    ct = 1;
                else if (nightmode && nightmodeTimer)
                    ct = 2;

                new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme())
                        .setTitle(R.string.set_nightmode)
                        .setSingleChoiceItems(R.array.nightmode, ct,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            Settings.setThemeDark(false);
                                            Settings.setThemeDarkTimer(false);
                                        } else if (which == 1) {
                                            Settings.setThemeDark(true);
                                            Settings.setThemeDarkTimer(false);
                                        } else if (which == 2) {
                                            Settings.setThemeDark(true);
                                            Settings.setThemeDarkTimer(true);
                                        }

                                        dialog.dismiss();

                                        // recreate re-runs onCreate, which reads
                                        // Settings.getThemeDark again and applies the matching
                                        // preference theme right away.
                                        recreate();
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();

                return false;
            }
        });

        findPreference("speeddialremove").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // DialpadActivity returns the chosen slot number, and the four keys built from it
                // are removed in one commit. Example: slot 3 removes speeddial-3,
                // speeddial-3-info, speeddial-3-icon and speeddial-3-name.
                DialpadActivity.newInstance(PreferenceActivity.this, new DialpadActivity.Dialpadlistener() {
                    @Override
                    public void setResult(int val) {
                        SharedPreferences.Editor editor = App.get().getSharedPreferences().edit();
                        editor.remove("speeddial-" + val);
                        editor.remove("speeddial-" + val + "-info");
                        editor.remove("speeddial-" + val + "-icon");
                        editor.remove("speeddial-" + val + "-name");
                        editor.commit();

                        Utilities.showSnackbar(PreferenceActivity.this, R.string.set_speeddialremoved);

                        // The dialpad may leave the soft keyboard open, so the main activity is
                        // asked to hide it.
                        App.get().getMain().hideKeyboard();
                    }
                });

                return false;
            }
        });

        findPreference("changelog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the raw changelog as UTF-8 line by line and appends a br tag after each
                // line so Html.fromHtml keeps the line breaks. An IOException is swallowed, and
                // the dialog then shows whatever was read, possibly nothing.
                BufferedReader br = null;

                String s = "";

                try {
                    String sCurrentLine;
                    br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.changelog), "UTF-8"));

                    while ((sCurrentLine = br.readLine()) != null) {
                        s += sCurrentLine + "<br>";
                    }

                } catch (IOException e) {
                } finally {
                    try {
                        // Closed in finally so the reader is released whether reading finished or
                        // threw.
                        if (br != null)br.close();
                    } catch (IOException ex) {
                    }
                }

                new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme())
                        .setTitle(R.string.set_changelog).setMessage(Html.fromHtml(s))
                        .setNegativeButton(R.string.ok, null).show();
                return false;
            }
        });

        findPreference("licenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each Notice names a bundled library and its license. setIncludeOwnLicense also
                // lists the license of the dialog library itself.
                final Notices notices = new Notices();
                notices.addNotice(new Notice("Realm Object database", "http://realm.io", "Realm.io", new GnuGeneralPublicLicense20()));
                notices.addNotice(new Notice("Ripple effect", "https://github.com/traex/RippleEffect", "com.github.traex.rippleeffect:library:1.2.2", new MITLicense()));
                notices.addNotice(new Notice("Image Loading and processing", "https://github.com/square/picasso", "com.squareup.picasso:picasso:2.3.4", new MITLicense()));
                notices.addNotice(new Notice("Animations", "http://nineoldandroids.com/", "com.nineoldandroids:library:2.4.0", new MITLicense()));
                notices.addNotice(new Notice("Snackbar", "https://github.com/nispok/snackbar", "com.nispok:snackbar:2.7.4", new MITLicense()));
                notices.addNotice(new Notice("This license dialog", "https://github.com/PSDev/LicensesDialog", "de.psdev.licensesdialog:licensesdialog:1.6.0", new MITLicense()));

                new LicensesDialog.Builder(PreferenceActivity.this)
                        .setNotices(notices)
                        .setIncludeOwnLicense(true)
                        .build()
                        .show();
                return false;
            }
        });

        findPreference("default_launcher").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FakeHome.showChooser(PreferenceActivity.this);
                return false;
            }
        });

        findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=se.dw.rocketlauncher"));
                startActivity(i);
                return false;
            }
        });

        findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SENDTO with a mailto Uri limits the chooser to email apps, with the
                // subject filled in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback+t9@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "T9 Launcher Feedback");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                return false;
            }
        });

        findPreference("donate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only shows a toast; returning true marks the click as handled.
                Toast.makeText(PreferenceActivity.this, "Disabled as application made free", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Homescreen size picker
        findPreference("prefHomesize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Defaults come from cellCountX and cellCountY, or 4 and 6 when absent. A Settings
                // value of -1 means no choice is saved, so the current value falls back to these
                // defaults.
                int defCol = App.get().getSharedPreferences().getInt("cellCountX", 4);
                int defRow = App.get().getSharedPreferences().getInt("cellCountY", 6);

                int col = Settings.getHomeGridX();
                if (col == -1)col = defCol;

                int row = Settings.getHomeGridY();
                if (row == -1)row = defRow;

                // Range
                if (defCol <= 2) {
                    defCol = 3;
                }

                if (defRow <= 2) {
                    defRow = 3;
                }

                LayoutInflater inflater = LayoutInflater.from(PreferenceActivity.this);
                View dialogView = inflater.inflate(R.layout.dialog_gridsizepicker, null);

                final NumberPicker npcol = (NumberPicker) dialogView.findViewById(R.id.npCol);
                final NumberPicker nprow = (NumberPicker) dialogView.findViewById(R.id.npRow);

                // Columns range from 3 to default+3 and rows from 4 to default+4. Example:
                // defaults 4 and 6 give columns 3 to 7 and rows 4 to 10.
                npcol.setMaxValue(defCol + 3);
                npcol.setMinValue(3);
                npcol.setValue(col);

                nprow.setMaxValue(defRow + 4);
                nprow.setMinValue(4);
                nprow.setValue(row);

                nprow.setWrapSelectorWheel(false);
                npcol.setWrapSelectorWheel(false);

                AlertDialog.Builder adb = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme());

                adb.setView(dialogView);

                adb.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Update grid size
                                Settings.setHomeGrid(npcol.getValue(), nprow.getValue());

                                App.refreshMainPagerOnResume = true;

                                dialog.dismiss();
                            }
                        }
                );

                adb.setNegativeButton(R.string.cancel, null);
                adb.create().show();
                // Returning true consumes the click after the dialog is shown.
                return true;
            }
        });


        findPreference("gesture_down").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme());

                builder.setItems(new CharSequence[]{
                        getString(R.string.disable),
                        getString(R.string.set_gesture_swipedown_action_notification),
                        getString(R.string.set_gesture_swipedown_action_quicksettings),
                        getString(R.string.set_gesture_swipedown_action_voice_search),
                        getString(R.string.set_gesture_swipedown_action_google_search),
                        getString(R.string.set_gesture_swipedown_action_recents),
                        getString(R.string.set_gesture_swipedown_action_lock_device),}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Map list position to gesture action id
                        switch (which) {
                            case 6:
                                Settings.setGestureDown(4);
                                break;
                            case 5:
                                Settings.setGestureDown(5);
                                break;
                            case 4:
                                Settings.setGestureDown(3);
                                break;
                            case 3:
                                Settings.setGestureDown(2);
                                break;
                            case 2:
                                Settings.setGestureDown(6);
                                break;
                            case 1:
                                Settings.setGestureDown(1);
                                break;
                            case 0:
                                Settings.setGestureDown(0);
                                break;
                            default:
                                Settings.setGestureDown(which);
                        }

                    }
                }).setNegativeButton(R.string.cancel, null).show();
                return true;
            }
        });

        // Same seven-item list and position-to-id table as gesture_down, written to the second
        // swipe-down setting.
        findPreference("gesture_down_two").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme());

                builder.setItems(new CharSequence[]{
                        getString(R.string.disable),
                        getString(R.string.set_gesture_swipedown_action_notification),
                        getString(R.string.set_gesture_swipedown_action_quicksettings),
                        getString(R.string.set_gesture_swipedown_action_voice_search),
                        getString(R.string.set_gesture_swipedown_action_google_search),
                        getString(R.string.set_gesture_swipedown_action_recents),
                        getString(R.string.set_gesture_swipedown_action_lock_device),}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Map list position to gesture action id
                        switch (which) {
                            case 6:
                                Settings.setGestureDownTwo(4);
                                break;
                            case 5:
                                Settings.setGestureDownTwo(5);
                                break;
                            case 4:
                                Settings.setGestureDownTwo(3);
                                break;
                            case 3:
                                Settings.setGestureDownTwo(2);
                                break;
                            case 2:
                                Settings.setGestureDownTwo(6);
                                break;
                            case 1:
                                Settings.setGestureDownTwo(1);
                                break;
                            case 0:
                                Settings.setGestureDownTwo(0);
                                break;
                            default:
                                Settings.setGestureDownTwo(which);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
                return true;
            }
        });

        // Same list and table again, written to the double-tap setting.
        findPreference("gesture_doubletap").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme());

                builder.setItems(new CharSequence[]{
                        getString(R.string.disable),
                        getString(R.string.set_gesture_swipedown_action_notification),
                        getString(R.string.set_gesture_swipedown_action_quicksettings),
                        getString(R.string.set_gesture_swipedown_action_voice_search),
                        getString(R.string.set_gesture_swipedown_action_google_search),
                        getString(R.string.set_gesture_swipedown_action_recents),
                        getString(R.string.set_gesture_swipedown_action_lock_device),}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Map list position to gesture action id
                        switch (which) {
                            case 6:
                                Settings.setGestureDoubleTap(4);
                                break;
                            case 5:
                                Settings.setGestureDoubleTap(5);
                                break;
                            case 4:
                                Settings.setGestureDoubleTap(3);
                                break;
                            case 3:
                                Settings.setGestureDoubleTap(2);
                                break;
                            case 2:
                                Settings.setGestureDoubleTap(6);
                                break;
                            case 1:
                                Settings.setGestureDoubleTap(1);
                                break;
                            case 0:
                                Settings.setGestureDoubleTap(0);
                                break;
                            default:
                                Settings.setGestureDoubleTap(which);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
                return true;
            }
        });

        // The main-screen refresh and the Picasso cache clear happen when the dialog opens, before
        // any pack is chosen, so cached icons are reloaded even after Cancel.
        findPreference("themepack").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showThemePackDialog();
                App.refreshMainPagerOnResume = true;
                PicassoTools.clearCache(Picasso.with(PreferenceActivity.this));
                return false;
            }
        });

        findPreference("prefDialpadVibration").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Builds a dialog around a SeekBar running from 0 to 75, started at the saved
                // value and labelled in milliseconds.
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme());

                LinearLayout ll = new LinearLayout(PreferenceActivity.this);
                ll.setOrientation(LinearLayout.VERTICAL);

                final SeekBar pb = new SeekBar(PreferenceActivity.this);
                pb.setMax(75);
                pb.setProgress(Settings.getDialpadVibration());
                ll.addView(pb);

                builder.setTitle(getString(R.string.set_vibration));
                builder.setView(ll);

                // The value is saved only on OK, and one vibration of that length confirms it.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Settings.setDialpadVibration(pb.getProgress());
                        Utilities.vibrate(pb.getProgress());
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);

                pb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every change, whether from the user or not, shows the current value as a
                        // toast.
                        Utilities.showToast(PreferenceActivity.this, progress + " ms.");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Releasing the thumb plays a vibration of the chosen length as a preview.
                        Utilities.vibrate(pb.getProgress());
                    }
                });

                builder.show();

                // Shows the starting value once when the dialog opens, since no change has fired
                // yet.
                Utilities.showToast(PreferenceActivity.this, pb.getProgress() + " ms.");

                return false;
            }
        });

        try {

            // Looks up this app's own package; NameNotFoundException is caught below and only
            // printed, which also skips the version click handler.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);

            findPreference("version").setSummary("Versioncode: " + packageInfo.versionCode + "\nVersionname: " + packageInfo.versionName);

            findPreference("version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The debug dialog shows Config.getDebugInfo as HTML. Update starts the task
                    // fragment's update; Train opens DeepInspectorActivity.
                    new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme())
                            .setTitle("Debug information")
                            .setMessage(Html.fromHtml(Config.getDebugInfo()))
                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // startTask(true) starts the update, and the AsyncTask below
                                    // polls TaskFragment.isUpdating every 500 ms until it reports
                                    // false, then dismisses its own progress dialog. Even when no
                                    // update is running, the loop sleeps once, about half a
                                    // second.
                                    App.get().getTaskFragment().startTask(true);
                                    new AsyncTask<String, String, String>() {
                                        ProgressDialog pd = null;

                                        protected void onPreExecute() {
                                            pd = new ProgressDialog(PreferenceActivity.this);
                                            pd.setMessage("Updating launchitems..");
                                            pd.show();
                                        }


                                        @Override
                                        protected String doInBackground(String... params) {
                                            // Wait until the launch item update is done
                                            while (true) {
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                if (!TaskFragment.isUpdating())
                                                    break;
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            pd.dismiss();
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton("Train", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    startActivity(new Intent(PreferenceActivity.this, DeepInspectorActivity.class));
                                }
                            })
                            .show();

                    return false;
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If api before lollipop, hide lollipop animation settings
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_animation");

            cat.removePreference(cat.findPreference("animationLollipop"));
        }
        // if api before 19, hide navigationbar padding settings
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_config");
            cat.removePreference(cat.findPreference("setNavbarPadding2"));
        }

        // If api before 19, hide transparent navbar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_config");
            cat.removePreference(cat.findPreference("transparent_navbar"));
        }

        // Unhide hidden items
        // Check if there are hidden items
        final ArrayList<LaunchItem> hiddenitems = new ArrayList<LaunchItem>();

        for (LaunchItem launchItem : App.items.getAll()) {
            if (launchItem.isHidden()) hiddenitems.add(launchItem);
        }

        // With no hidden items the unhide preference is removed, so its listener is never
        // attached.
        if (hiddenitems.size() < 1) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("category_config");
            cat.removePreference(cat.findPreference("unhideitems"));
        } else {
            findPreference("unhideitems").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Labels are rebuilt on each click from the current list, so the index passed
                    // back by the dialog lines up with hiddenitems at that moment.
                    CharSequence[] str = new CharSequence[hiddenitems.size()];

                    for (int i = 0; i < hiddenitems.size(); i++) {
                        str[i] = getString(R.string.set_unhide_prefix) + " " + hiddenitems.get(i).getTitle();
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme()).setTitle(R.string.grid_hiddenitems)
                            .setItems(str, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After unhiding, App.items is flagged for re-sorting and the
                                    // list is rebuilt from all items. Once none remain hidden, the
                                    // preference is removed from its category.
                                    hiddenitems.get(which).setHidden(false);
                                    App.items.setNeedToSort();

                                    // Check new hiddenlist if we can remove hidden category
                                    hiddenitems.clear();
                                    for (LaunchItem launchItem : App.items.getAll()) {
                                        if (launchItem.isHidden()) hiddenitems.add(launchItem);
                                    }

                                    if (hiddenitems.size() < 1) {
                                        PreferenceCategory cat = (PreferenceCategory) findPreference("category_config");
                                        cat.removePreference(cat.findPreference("unhideitems"));
                                    }
                                }
                            });

                    alert.show();

                    return true;
                }
            });
        }
    }

    /**
     * Shows the shared spinner, then in the background writes a preferences backup, a Realm copy,
     * a history CSV and a training-data CSV, and zips all four. The archive is offered to other
     * apps as a content Uri.
     */
    private void startBackupTask() {
        new AsyncTask<Void, Void, File[]>() {
            @Override
            protected void onPreExecute() {
                progressDialogPro.setTitle("Backing up..");
                progressDialogPro.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialogPro.setMax(1);
                progressDialogPro.show();
            }

            @Override
            protected File[] doInBackground(Void... params) {
                Log.d(TAG, "backup Prefs and Realm");
                // The zip takes f1 to f4 in this order; restoreBackupFile later looks for entries
                // named clickcount.backup and default.realm after unzipping.
                File f1 = Utilities.backupSharedPreferences();
                File f2 = Utilities.copyRealm();

                Log.d(TAG, "backup Getting csvs");

                // Get realm database from helperclass
                RealmHelper realmHelper = new RealmHelper();

                // Passes this activity into the Realm helper from the background thread to build
                // the history CSV.
                String history = realmHelper.getHistoryItems(PreferenceActivity.this);
                Log.d(TAG, "backup Getting csvs. 1 done");
                String trainingdata = realmHelper.getTrainingData(120);
                Log.d(TAG, "backup Getting csvs. 2 done");

                Log.d(TAG, "backup saving to files");

                File f3 = Utilities.saveToFile("history.csv", history);
                File f4 = Utilities.saveToFile("trainingdata.csv", trainingdata);

                Log.d(TAG, "backup Zipping");

                // The archive is written as backup.t9backup beside history.csv, in whatever
                // directory saveToFile uses. Its extension is the one onActivityResult requires on
                // restore.
                File f5 = Utilities.zip(new File[]{f1, f2, f3, f4}, new File(f3.getParent() + "/backup.t9backup"));

                Log.d(TAG, "backup returning");

                return new File[]{f5};
            }

            @Override
            protected void onPostExecute(File[] result) {
                progressDialogPro.dismiss();
                // Logs each result file's path and whether it exists, before sharing.
                for (File f : result) {
                    Log.i(TAG, f.getAbsolutePath() + " " + f.exists());
                }

                // convert from paths to Android friendly Parcelable Uri's
                ArrayList<Uri> uris = new ArrayList<>();
                for (File file : result) {
                    // FileProvider turns each file into a content Uri under the authority formed
                    // from the package name plus .fileprovider, which the receiving app can read.
                    Uri u = FileProvider.getUriForFile(PreferenceActivity.this, getApplicationContext().getPackageName() + ".fileprovider", file);
                    Log.i(TAG, u.toString());
                    uris.add(u);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content Uris
                // listed in EXTRA_STREAM.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.setType("text/plain");
                startActivity(intent);
            }
        }.execute();
    }

    /**
     * Lists a "No theme" entry with a null package name, followed by the installed themes from
     * ThemeTools. Picking one stores its package name, clears old themed icons and re-themes all
     * icons with progress shown in the shared dialog. Any exception while building the list shows
     * a toast instead of the dialog.
     */
    private void showThemePackDialog() {
        try {
            ArrayList<Pac> packlist = new ArrayList<Pac>();
            Pac stdpac = new Pac();
            stdpac.label = "No theme";
            // A null packageName means storing it under "theme" removes the key, which switches
            // icon theming off.
            stdpac.packageName = null;
            packlist.add(stdpac);
            packlist.addAll(ThemeTools.getAllThemes(getPackageManager()));

            final PacAdapter pacAdapter = new PacAdapter(PreferenceActivity.this, packlist);

            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme());

            builder.setAdapter(pacAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Pac clickedpac = pacAdapter.getItem(which);

                    App.get().getSharedPreferences().edit().putString("theme", clickedpac.packageName).commit();

                    progressDialogPro.setTitle("Updating icons");
                    progressDialogPro.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Max of 1 is a placeholder until the first progressupdate callback supplies
                    // the real count.
                    progressDialogPro.setMax(1);

                    // Analytics
                    Analytics.addAppliedIconPack(clickedpac.label, clickedpac.packageName);

                    // The theming work drives the shared dialog through these callbacks: shown on
                    // start, max and progress updated as icons are processed, dismissed when
                    // finished.
                    final ThemeTools.ThemeTaskListener listener = new ThemeTools.ThemeTaskListener() {
                        @Override
                        public void started() {
                            progressDialogPro.show();
                        }

                        @Override
                        public void finished() {
                            progressDialogPro.dismiss();
                        }

                        @Override
                        public void progressupdate(Integer position, Integer max) {
                            progressDialogPro.setMax(max);
                            progressDialogPro.setProgress(position);
                        }
                    };

                    // first remove all old themed icons
                    ThemeTools.removeThemedIcons();

                    // save themed icon
                    ThemeTools.themeIcons(listener);
                }
            });

            builder.setNegativeButton("Cancel", null).show();

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.showToast(this, "An error occured.");
        }
    }

    /**
     * Pushes the current preferences to Analytics every time the screen stops. A failure there is
     * printed and does not stop the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            Analytics.updatePrefs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the write-storage request code is handled, and a grant starts the backup. An empty
     * grant array, as with a cancelled request, counts as denied. Other request codes fall through
     * with no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            // A grant for the write-storage request starts a backup.
            case Main.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (permissionAccepted) {
                    startBackupTask();
                } else {
                    Toast.makeText(PreferenceActivity.this, "No permission to create backup.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Accepts the picker result only for request code 123 with RESULT_OK. It reads the file's
     * display name, requires a .t9backup extension, opens the content stream and hands both to
     * restoreBackupFile.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result of the backup file picker
        if (requestCode == 123 && resultCode == RESULT_OK) {

            final Uri uri = intent.getData();
            Log.i(TAG, "" + uri);
            final ContentResolver contentResolver = getContentResolver();

            final String displayName = getContentName(contentResolver, intent.getData());
            // new File(...).getName() keeps only the last path segment of the display name.
            // Example: "dir/My.T9BACKUP" becomes "My.T9BACKUP", which passes the lowercase
            // extension check.
            final String name = displayName == null ? null : new File(displayName).getName();
            if (name == null || name.length() < 1 || !name.toLowerCase().endsWith(".t9backup")) {
                // Only accept files ending with t9backup
                Toast.makeText(PreferenceActivity.this, "Please choose a valid .t9backup file.", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // The stream is opened now but read only if the user confirms in
                // restoreBackupFile. A FileNotFoundException is printed and no dialog appears.
                final InputStream input = contentResolver.openInputStream(uri);
                Log.v(TAG, "Content intent detected: " + intent.getDataString() + " : " + name);
                restoreBackupFile(name, input);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Asks for confirmation. On Yes it saves the stream under its own name, unpacks it into a
     * fresh unpacked folder and restores the preferences and Realm files found there. Steps run in
     * order and are not undone: if the Realm copy throws, preferences already restored stay
     * restored.
     */
    private void restoreBackupFile(final String name, final InputStream input) {

        // We have the file, restore it
        AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this, Settings.getDialogTheme());
        builder.setTitle("Import backup");
        builder.setMessage("Do you want to restore this backup? This will overwrite your settings and launch history.");
        builder.setNegativeButton("No", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Save file to disk
                    File backup = Utilities.saveToFile(name, input);

                    // Unzip in unpacked directory
                    File unpacked = new File(backup.getParent() + "/unpacked");
                    // Only files directly inside unpacked are deleted, so the folder can be
                    // removed only when it holds no subfolders.
                    if (unpacked.exists()) {
                        // The files of an earlier restore go first, or delete leaves the folder.
                        for (File old : unpacked.listFiles()) old.delete();
                        unpacked.delete();
                    }
                    unpacked.mkdirs();

                    Utilities.unzip(backup, unpacked);

                    // Check what files exist and restore them
                    File sharedprefs = new File(unpacked.getAbsolutePath() + "/clickcount.backup");
                    File realm = new File(unpacked.getAbsolutePath() + "/default.realm");
                    // Each part is optional; an archive holding just one of the two files restores
                    // only that one.
                    if (sharedprefs.exists()) {
                        Utilities.restoreSharedPreferences(sharedprefs);
                        Log.d(TAG, "Restored shared prefs");
                    }
                    if (realm.exists()) {
                        try {
                            // The current Realm file is removed before the backup copy is written
                            // in its place.
                            Utilities.removeRealm();

                            // The backup copy is written into app-private storage as
                            // default.realm, under the same name it was found with in the archive.
                            Utilities.copyFile(new FileInputStream(realm), App.get().openFileOutput("default.realm", Context.MODE_PRIVATE));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // Rethrown so the outer catch shows "Restore failed" instead of
                            // "Done!".
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                        Log.d(TAG, "Restored REALM");
                    }

                    // A failed Realm copy ends in the catch below instead.
                    Toast.makeText(PreferenceActivity.this, "Done!", Toast.LENGTH_SHORT).show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "Restore exception");
                    Toast.makeText(PreferenceActivity.this, "Restore failed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Show the dialog
        builder.show();
    }

    /**
     * Queries the content Uri and reads the DISPLAY_NAME column from the first row. Returns null
     * when that column is absent (getColumnIndex gives -1). The cursor is closed in finally on
     * every path.
     */
    private String getContentName(final ContentResolver resolver, final Uri uri) {
        final Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            cursor.moveToFirst();
            final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Adapter for the theme pack dialog over a fixed list of Pac entries. Item ids are the
     * positions, and getItem returns the entry the click handler stores.
     */
    private class PacAdapter extends BaseAdapter {

        final Context cxt;
        ArrayList<Pac> array = null;

        public PacAdapter(Context cxt, ArrayList<Pac> array) {
            this.cxt = cxt;
            this.array = array;
        }

        @Override
        public int getCount() {
            // The count is the list size, including the "No theme" entry added first by
            // showThemePackDialog.
            return array.size();
        }

        @Override
        public Pac getItem(int position) {
            return array.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflation and view lookup happen only for a new row; the ViewHolder kept in the tag
            // lets recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(cxt);
                convertView = li.inflate(R.layout.list_item_compact, parent, false);

                ViewHolder vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.name);
                vh.icon = (ImageView) convertView.findViewById(R.id.icon);

                // The title color is fixed dark gray at creation and carries over when the row is
                // recycled.
                vh.title.setTextColor(Color.parseColor("#444444"));

                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            Pac pac = array.get(position);

            // Concatenating with an empty string turns a null label into the text "null" instead
            // of throwing.
            vh.title.setText("" + pac.label);
            vh.icon.setImageDrawable(pac.icon);

            return convertView;
        }

        /**
         * Holds one row's icon and title views so they are looked up once per inflated view.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
        }
    }

    /**
     * Shared by several layout-related preferences. It only flags the main screen for a rebuild on
     * resume and returns false, so each preference's own dialog or toggle still runs.
     */
    private final Preference.OnPreferenceClickListener refreshGrid = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference p) {
            Log.d(TAG, "Clicked pref that needs to refresh layout.");
            App.refreshMainPagerOnResume = true;

            return false;
        }
    };
}
