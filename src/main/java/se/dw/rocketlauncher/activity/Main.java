/*
 * Main is the launcher's home screen. It hosts a ViewPager of sections built by
 * SectionPagerAdapter, plus a second two-page pager holding the history log and the DialPad, and
 * it turns gestures, home and back presses, dialpad events and system broadcasts into page
 * changes, dialpad show/hide, launches and grid reloads. Launch items are loaded by the retained
 * TaskFragment; package and shortcut broadcasts write to Realm or FileHandler and then ask that
 * fragment to reload, and its progress callback refreshes the sections. Widgets flow from the
 * long-press dialog through the picker or the bind and configure results into createWidget, then
 * into attachWidget and WidgetPersistance. Drag and drop runs from dragCreateAllDroptargets
 * through MyDragListener to dragDroppedItem, sharing the dragged view, info and bitmap through
 * static App fields. Every delayed step posts through the handler created in onCreate, so nothing
 * here may post before onCreate has run.
 */
package se.dw.rocketlauncher.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;

import se.dw.rocketlauncher.AdminActivity;
import se.dw.rocketlauncher.Analytics;
import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Config;
import se.dw.rocketlauncher.MyAccessibilityService;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.DragCallback;
import se.dw.rocketlauncher.Utilities.FakeHome;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.Utilities.theme.ThemeTools;
import se.dw.rocketlauncher.base.BaseActivity;
import se.dw.rocketlauncher.base.BaseFragment;
import se.dw.rocketlauncher.base.BaseWidgetFragment;
import se.dw.rocketlauncher.com.OkClient;
import se.dw.rocketlauncher.dialpad.DialPad;
import se.dw.rocketlauncher.fragment.GridFragment;
import se.dw.rocketlauncher.fragment.HistoryFragment;
import se.dw.rocketlauncher.fragment.TaskFragment;
import se.dw.rocketlauncher.fragment.WidgetFragment;
import se.dw.rocketlauncher.objects.Pac;
import se.dw.rocketlauncher.objects.SectionPagerAdapter;
import se.dw.rocketlauncher.objects.WidgetAdapters;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.Applications;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.ShortcutInfo;
import se.dw.rocketlauncher.persistance.FileHandler;
import se.dw.rocketlauncher.persistance.RealmString;
import se.dw.rocketlauncher.persistance.WidgetPersistance;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.DroptargetView;
import se.dw.rocketlauncher.views.MainViewPager;
import se.dw.rocketlauncher.views.SlidingTabLayout;
import se.dw.rocketlauncher.views.WrapcontentViewPager;
import se.dw.rocketlauncher.views.refresh.NewSwipeRefreshLayout;
import se.dw.rocketlauncher.widgets.FolderContainerInfo;
import se.dw.rocketlauncher.widgets.FolderContainerView;
import se.dw.rocketlauncher.widgets.ItemInfo;
import se.dw.rocketlauncher.widgets.LauncherAppWidgetHost;
import se.dw.rocketlauncher.widgets.LauncherAppWidgetInfo;
import se.dw.rocketlauncher.widgets.SearchContainerInfo;
import se.dw.rocketlauncher.widgets.SearchContainerView;
import se.dw.rocketlauncher.widgets.ShortcutBarContainerInfo;
import se.dw.rocketlauncher.widgets.ShortcutBarContainerView;
import se.dw.rocketlauncher.widgets.ShortcutContainerInfo;
import se.dw.rocketlauncher.widgets.ShortcutContainerView;
import se.dw.rocketlauncher.widgets.WidgetContainerLayout;

/**
 * Implements TaskFragment.TaskCallbacks so the retained task fragment can report back to whichever
 * Main instance is current; of the four callbacks only onProgressUpdate does any work.
 */
public class Main extends BaseActivity implements TaskFragment.TaskCallbacks {

    private final String TAG = "MainActivity";

    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult compare against these exact values, so each must differ from the
     * others in its group.
     */
    private static final int REQUEST_PICK_APPWIDGET = 0;
    public static final int REQUEST_CREATE_APPWIDGET = 5;
    public static final int REQUEST_BIND_APPWIDGET = 6;
    private static final int REQUEST_CREATE_CONTACT = 9;
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 11;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 12;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE = 14;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 15;
    /**
     * Broadcast action and sender permission for home-screen shortcut requests; with the
     * permission set in registerReceiver, only senders holding it reach mBroadcastReceiver.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String PERMISSION_INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
    /**
     * Host id handed to LauncherAppWidgetHost. The platform groups allocated widget ids by host
     * id, so changing this value would leave widgets allocated under the old id unreachable from
     * this host.
     */
    private final int APPWIDGET_HOST_ID = 2048;

    /**
     * Filled by onAttachFragment and never pruned; weak references let detached fragments be
     * collected, and getActiveFragments skips the cleared ones.
     */
    List<WeakReference<BaseFragment>> fragmentlist = new ArrayList<>();

    private MainViewPager mViewPager;
    private SectionPagerAdapter mSectionsPagerAdapter;
    /**
     * Created in onCreate. The gesture runnables, timers, dialog callbacks and drag code all post
     * through it.
     */
    private Handler handler;


    /**
     * Registered through the sliding tab layout in onCreate and again whenever refreshMainPager
     * rebinds the tabs. It drives the wallpaper parallax, per-page first-visit flags, adapter
     * focus and the userScrolling flag.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position plus fraction gives a continuous page value, for example halfway from page
            // 1 to page 2 gives 1.5, which updateWallpaperOffset turns into an x offset of 0.375.
            updateWallpaperOffset(position + positionOffset, 0);
        }

        @Override
        public void onPageSelected(int position) {
            Log.i("MainActivity", "ViewPager: onPageSelected " + position);
            // Page 0 only records its first visit under the key hasVisited0; nothing else happens
            // on that visit.
            if (position == 0) {
                if (!App.get().getSharedPreferences().getBoolean("hasVisited" + position, false)) {
                    App.get().getSharedPreferences().edit().putBoolean("hasVisited" + position, true).apply();
                }
            }
            // The Contacts page, wherever the settings put it.
            if (mSectionsPagerAdapter.getFragment(position) instanceof GridFragment && ((GridFragment) mSectionsPagerAdapter.getFragment(position)).getType() == 2) {
                // The flag key carries the page index, so the contacts permission is requested
                // once per position. If settings move the contacts page, it is asked again on the
                // first visit to the new index. A grant arrives in onRequestPermissionsResult,
                // which reloads items.
                if (!App.get().getSharedPreferences().getBoolean("hasVisited" + position, false)) {
                    App.get().getSharedPreferences().edit().putBoolean("hasVisited" + position, true).apply();
                    if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Main.this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    }
                }
            }
            // Cleared on every page change and again on screen off; onPageSelected only resets it
            // and never sets it.
            App.didLaunch = false;
            // Tells the adapter which page is current; onResumeTimer repeats this so focus is
            // right after returning to the launcher.
            mSectionsPagerAdapter.setFocus(position);

            // History-position setting 1 puts history at index 0 of the main pager. Landing there
            // with the dialpad open moves the home fragment back to its widget area and hides the
            // dialpad.
            if (Settings.getHistoryPosition() == 1 && position == 0) {
                if (isKeyboardVisible()) {
                    mSectionsPagerAdapter.getHomeFragment().scrollToWidget(false);
                    hideKeyboard();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // True only while a finger is dragging the pager; settling and idle both clear it.
            // detectFlingLeft and detectFlingRight read it through isMainPagerScrolling, so a
            // fling never changes the page during a user drag.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                userScrolling = true;
            } else {
                userScrolling = false;
            }
        }
    };
    private boolean userScrolling;
    /**
     * Each timer is cancelled and replaced on every call, so rapid calls collapse into one run
     * after the last call plus the delay.
     */
    private Timer refreshTimer = null;
    private Timer resumeTimer = null;
    private SlidingTabLayout mSlidingTabLayout;
    private WrapcontentViewPager dialpadpager;
    private DialpadPagerAdapter dialpadadapter;
    private HistoryFragment historyFragment = null;
    private LinearLayout keyboardroot;
    /**
     * Set when a hide animation starts and cleared when it ends. isKeyboardVisible treats a hiding
     * dialpad as already hidden, and showKeyboard waits for the flag to clear.
     */
    private boolean isKeyboardHiding = false;
    private DialPad keyboard;
    private NewSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Receives DialPad events. Typing refilters and re-sorts the shared item list; launch and
     * long-launch act on the first item of the grid on the current page; the remaining events hide
     * the dialpad, open the number dialog or switch to the dialpad page.
     */
    private final DialPad.OnDialPadListener dialPadListener = new DialPad.OnDialPadListener() {

        @Override
        public void onFilter(String filter, Pattern pattern) {
            Log.d(TAG, "OnFilter " + filter + " " + pattern);

            // The list is marked for re-sorting before the adapter refreshes, so the sections
            // redraw with ordering for the new filter.
            App.items.setNeedToSort();
            mSectionsPagerAdapter.updateLaunchItems();
            // The page stays put when it already shows filtered results or when the filter has
            // just been emptied; otherwise typing jumps to the home page so matches are visible,
            // and every section then scrolls to the top so the best match shows first.
            if (mSectionsPagerAdapter.isOnPages(mViewPager.getCurrentItem()) || filter.length() <= 0) {
                //dont switch pageview
            } else {
                mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage());
            }
            mSectionsPagerAdapter.scrollToTop();
        }

        @Override
        public void onLaunchLong(String name) {
            // Only a GridFragment page can serve a long launch. Its first item is long-launched;
            // with no match the typed text is offered as a number in showMoreDialog. Any exception
            // is logged and swallowed.
            int currentPage = mViewPager.getCurrentItem();
            BaseFragment fragment = mSectionsPagerAdapter.getCurrentFragment(currentPage);
            if (fragment instanceof GridFragment) {
                try {
                    LaunchItem info = ((GridFragment) fragment).getFirstItem();
                    if (info != null) launchItemLong(info);
                    else {
                        showMoreDialog(null, name);
                    }
                } catch (Exception e) {
                    Log.e("Main", "KB launch long " + e.toString());
                }
            }
        }

        @Override
        public void onHideKeyboard() {
            hideKeyboard();
        }

        @Override
        public void onLaunch(String name) {
            // Same lookup as onLaunch-long, but launches the first item with the typed text passed
            // along, or falls back to the number dialog when the grid is empty.
            int currentPage = mViewPager.getCurrentItem();
            BaseFragment fragment = mSectionsPagerAdapter.getCurrentFragment(currentPage);
            if (fragment instanceof GridFragment) {
                try {
                    LaunchItem info = ((GridFragment) fragment).getFirstItem();
                    if (info != null) launchItem(info, name);
                    else {
                        showMoreDialog(null, name);
                    }
                } catch (Exception e) {
                    Log.e("Main", "KB launch " + e.toString());
                }
            }

            // Counted after any attempt, including when the current page is not a grid and nothing
            // was launched.
            App.get().addLaunchTotal();
        }

        @Override
        public void onLongCall(String name) {
            showMoreDialog(null, name);
        }

        @Override
        public void onDialpadNeighbour() {
            // Page 1 of the dialpad pager is the dialpad itself; page 0 is the history log.
            dialpadpager.setCurrentItem(1);
        }
    };


    /**
     * Mirrors a grid's first item onto the dialpad. If reading or setting it fails, the dialpad's
     * first item is cleared to null instead, and a failure there is only printed.
     */
    public void updateDialpadLaunchItem(GridFragment fragment) {

        try {
            LaunchItem item = fragment.getFirstItem();
            keyboard.setFirstItem(item);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Main", "onPageSelected updateDialpadLaunchItem.. Setfirstitem " + e.toString());
            try {
                if (keyboard != null) {
                    keyboard.setFirstItem(null);
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    public boolean isMainPagerScrolling() {
        return userScrolling;
    }


    /**
     * Gives the wallpaper parallax. The wallpaper is asked to be 1.5 screen widths by one screen
     * height, with x steps of 0.25, so pages map to offsets 0, 0.25, 0.5 and so on. For example,
     * page 2 gives 2 / 4 = 0.5. Does nothing when the wallpaper-scroll setting is off.
     */
    private void updateWallpaperOffset(float offset, float offsetY) {

        if (!Settings.wallpaperScrollEnabled()) return;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Height multiplier; at 1 the desired wallpaper height equals the display height.
        int chuckNumber = 1;

        int height = dm.heightPixels * chuckNumber;
        int width = (int) ((dm.widthPixels) * 1.5);

        Object service = getSystemService(Context.WALLPAPER_SERVICE);
        if (null != service && service instanceof WallpaperManager) {
            try {
                WallpaperManager wpManager = (WallpaperManager) service;
                wpManager.suggestDesiredDimensions(width, height);
                View pager = findViewById(R.id.pager);
                // setWallpaperOffsets needs a window token. It comes from the pager's window; any
                // exception from the wallpaper calls is printed and ignored.
                IBinder token = pager.getWindowToken();
                float xOffsetStep = .25f;
                float yOffsetStep = 0;
                wpManager.setWallpaperOffsetSteps(xOffsetStep, yOffsetStep);
                wpManager.setWallpaperOffsets(token, offset / 4, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Ignored while a widget is being resized or the long-press dialog is open. A double tap while
     * the refresh indicator is showing cancels every pending gesture action and hides the
     * indicator. Otherwise the configured action's icon shows, the action runs 250 ms later, and
     * the indicator hides after one second.
     */
    public void detectDoubleTap() {

        if (resizing) return;

        if (longpressDialog != null && longpressDialog.isShowing()) {
            return;
        }

        Log.d(TAG, "detectDoubleTap");
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            handler.removeCallbacks(gestureDownRunnable);
            handler.removeCallbacks(gestureDoubletapRunnable);
            handler.removeCallbacks(gestureDownTwoRunnable);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // Action 0 means no gesture, so nothing shows and nothing is scheduled.
            if (Settings.getGestureDoubleTap() != 0) {
                executeSetRefreshing(Settings.getGestureDoubleTap());
                handler.postDelayed(gestureDoubletapRunnable, 250);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Moves one page left. At page 0 the target is -1, which ViewPager clamps to the first page,
     * so the fling does nothing there.
     */
    public void detectFlingLeft() {

        if (resizing) return;

        if (longpressDialog != null && longpressDialog.isShowing()) {
            return;
        }

        Log.d(TAG, "detectFlingLeft");
        if (isMainPagerScrolling()) return;
        int currentPage = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(currentPage - 1);
    }

    /**
     * Moves one page right; past the last page ViewPager clamps the index, so the fling has no
     * effect there.
     */
    public void detectFlingRight() {

        if (resizing) return;

        if (longpressDialog != null && longpressDialog.isShowing()) {
            return;
        }

        Log.d(TAG, "detectFlingRight");
        if (isMainPagerScrolling()) return;
        int currentPage = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(currentPage + 1);
    }

    /**
     * Up-fling priority: a showing refresh indicator is cancelled first. An open dialpad sends the
     * user to the home page's grid. On the home page, a widget area that can still scroll down
     * scrolls instead. Otherwise the dialpad opens. All sections then scroll to the top.
     */
    public void detectFlingUp() {

        if (resizing) return;

        if (longpressDialog != null && longpressDialog.isShowing()) {
            return;
        }

        Log.d(TAG, "detectFlingUp");

        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            handler.removeCallbacks(gestureDownRunnable);
            handler.removeCallbacks(gestureDownTwoRunnable);
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        boolean keyboardVisible = isKeyboardVisible();
        boolean onHomePage = (mViewPager.getCurrentItem() == mSectionsPagerAdapter.getHomePage());
        // scrollToGrid gets onHomePage, so the call differs depending on whether the pager had to
        // move to the home page first.
        if (keyboardVisible) {
            if (!onHomePage) {
                mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage(), Settings.getAnimationEnabled());
            }
            mSectionsPagerAdapter.getHomeFragment().scrollToGrid(onHomePage);
        } else {

            if (onHomePage && mSectionsPagerAdapter.getHomeFragment().canWidgetGoDown()) {
                mSectionsPagerAdapter.getHomeFragment().scrollWidgetDown();
                return;
            }
            // Opening the dialpad also moves the home fragment to its grid, but only when it
            // currently has a widget fragment.
            setKeyboardVisible(true);
            if (mSectionsPagerAdapter.getHomeFragment().getCurrentWidgetFragment() != null)
                mSectionsPagerAdapter.getHomeFragment().scrollToGrid(onHomePage);
        }
        mSectionsPagerAdapter.scrollToTop();
    }

    /**
     * Down-fling priority: on the home page showing a grid, the dialpad hides and nothing else
     * runs. Otherwise an open dialpad hides; a home widget area that can scroll up scrolls; then
     * the one- or two-finger setting chooses an action. A finger count of 0 or less takes the
     * one-finger branch.
     */
    public void detectFlingDown(int fingers) {

        if (resizing) return;

        if (longpressDialog != null && longpressDialog.isShowing()) {
            return;
        }

        Log.d(TAG, "detectFlingDown " + fingers);
        if ((mViewPager.getCurrentItem() == mSectionsPagerAdapter.getHomePage()) && ((mSectionsPagerAdapter.getHomeFragment().getCurrentFragment() instanceof GridFragment))) {
            hideKeyboard();
            return;
        }
        if (isKeyboardVisible()) {
            hideKeyboard();
        } else if (mViewPager.getCurrentItem() == mSectionsPagerAdapter.getHomePage() && mSectionsPagerAdapter.getHomeFragment().canWidgetGoUp()) {
            mSectionsPagerAdapter.getHomeFragment().scrollWidgetUp();
        } else if (fingers <= 1) {
            // notifications, quick settings and recents run at once, the others after the refresh indicator
            if (Settings.getGestureDown() == 1 || Settings.getGestureDown() == 6 || Settings.getGestureDown() == 5) {
                executeGesture(Settings.getGestureDown());
                return;
            } else if (Settings.getGestureDown() != 0) {
                // Actions other than 1, 5 and 6 first show their indicator icon.
                // gestureDownRunnable rereads the setting when it fires 250 ms later, and the
                // indicator is hidden after one second.
                executeSetRefreshing(Settings.getGestureDown());
                handler.postDelayed(gestureDownRunnable, 250);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        } else if (fingers >= 2) {
            // Two or more fingers use their own setting with the same split: actions 1, 5 and 6
            // run at once, the rest after the indicator.
            if (Settings.getGestureDownTwo() == 1 || Settings.getGestureDownTwo() == 6 || Settings.getGestureDownTwo() == 5) {
                executeGesture(Settings.getGestureDownTwo());
                return;
            } else if (Settings.getGestureDownTwo() != 0) {
                executeSetRefreshing(Settings.getGestureDownTwo());
                handler.postDelayed(gestureDownTwoRunnable, 250);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Kept as fields so handler.removeCallbacks can cancel exactly these instances when a second
     * gesture dismisses the indicator. Each one reads its setting when it runs, not when it is
     * posted.
     */
    private final Runnable gestureDownTwoRunnable = new Runnable() {
        @Override
        public void run() {
            executeGesture(Settings.getGestureDownTwo());
        }
    };
    private final Runnable gestureDoubletapRunnable = new Runnable() {
        @Override
        public void run() {
            executeGesture(Settings.getGestureDoubleTap());
        }
    };

    private final Runnable gestureDownRunnable = new Runnable() {
        @Override
        public void run() {
            executeGesture(Settings.getGestureDown());
        }
    };


    /**
     * Shown when an action needs the app's accessibility service and that service is off; the
     * title names the gesture action, and Open jumps to the system accessibility settings.
     */
    private void showAccessibilityDialog(int titleres) {
        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(Main.this, Settings.getDialogTheme());
        builder1.setTitle(titleres);
        builder1.setMessage(R.string.dialog_accessibility_enable_msg);
        builder1.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        android.support.v7.app.AlertDialog dialog = builder1.create();
        dialog.show();
    }

    /**
     * Recorded so the notification fallback in executeGesture can check, after a short delay,
     * whether this window still has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowHasFocus = hasFocus;
    }

    private boolean windowHasFocus = false;

    // Gesture actions: 0 nothing, 1 notifications, 2 voice search, 3 web search,
    // 4 lock screen, 5 recents, 6 quick settings
    private void executeGesture(int action) {

        // Action 0 is a no-op. Actions 1, 5 and 6 go through MyAccessibilityService when it is
        // enabled. Without the service, action 1 tries the status bar service by reflection and
        // actions 5 and 6 prompt for accessibility instead.
        if (action == 0) {
            return;
        } else if (action == 1) {
            try {
                if (MyAccessibilityService.isAccessibilitySettingsOn(this)) {
                    Intent intent = new Intent(this, MyAccessibilityService.class);
                    intent.setAction("open_notifications");
                    startService(intent);
                } else {
                    // Reflection fallback. Before API 17 the method is expand; from API 17 on it
                    // is expandNotificationsPanel. Any reflection failure lands in the catch below
                    // and is only printed.
                    Object sbservice = Main.this.getSystemService("statusbar");
                    Class<?> statusbarmanager = Class.forName("android.app.StatusBarManager");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Method expandingPanel = statusbarmanager.getMethod("expand");
                        expandingPanel.invoke(sbservice);
                    } else {
                        Method expandingPanel = statusbarmanager.getMethod("expandNotificationsPanel");
                        expandingPanel.invoke(sbservice);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If this window still has focus 250 ms after the reflective call,
                            // that is taken to mean the panel did not open, so the user is asked
                            // to enable the accessibility service.
                            if (windowHasFocus)
                                showAccessibilityDialog(R.string.set_gesture_swipedown_action_notification);
                        }
                    }, 250);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == 6) {
            try {
                if (MyAccessibilityService.isAccessibilitySettingsOn(this)) {
                    Intent intent2 = new Intent(this, MyAccessibilityService.class);
                    intent2.setAction("open_quicksettings");
                    startService(intent2);
                } else {
                    showAccessibilityDialog(R.string.set_gesture_swipedown_action_quicksettings);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == 5) {
            try {
                if (MyAccessibilityService.isAccessibilitySettingsOn(this)) {
                    Intent intent2 = new Intent(this, MyAccessibilityService.class);
                    intent2.setAction("open_recents");
                    startService(intent2);
                } else {
                    showAccessibilityDialog(R.string.set_gesture_swipedown_action_recents);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == 2) {
            // Starts a voice search activity named by explicit package and class; if that
            // component is absent, a toast is shown instead of crashing.
            Intent voiceIntent = new Intent(Intent.ACTION_MAIN);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            voiceIntent.addFlags(flags);
            voiceIntent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity");
            try {
                startActivity(voiceIntent);
            } catch (ActivityNotFoundException ne) {
                Utilities.showToast(this, "Google Voice not found.");
            }
        } else if (action == 3) {
            try {
                Intent googleSearch = new Intent(Intent.ACTION_WEB_SEARCH);
                googleSearch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // An empty query opens the web-search handler without a search term; a missing
                // handler gives a toast.
                googleSearch.putExtra(SearchManager.QUERY, "");
                startActivity(googleSearch);
            } catch (ActivityNotFoundException ne) {
                Utilities.showToast(this, "Google Search not found.");
            }
        } else if (action == 4) {
            // Action 4 just starts AdminActivity.Controller; its effect lives in that activity.
            Intent addIntent = new Intent(this, AdminActivity.Controller.class);
            startActivity(addIntent);
        }
    }

    /**
     * Maps a gesture action to the indicator icon and the extra number given to
     * NewSwipeRefreshLayout. Actions 1 and 5, and any unknown value, share the sort icon with 5;
     * actions 2, 3, 4 and 6 use their own icons with 10. Action 0 shows nothing.
     */
    private void executeSetRefreshing(int action) {

        if (action == 0) {
            return;
        } else if (action == 6) {
            swipeRefreshLayout.setRefreshing(true, R.drawable.ic_setting_pressed, 10);
        } else if (action == 1) {
            swipeRefreshLayout.setRefreshing(true, R.drawable.ic_sort, 5);
        } else if (action == 2) {
            swipeRefreshLayout.setRefreshing(true, R.drawable.ic_mic, 10);
        } else if (action == 3) {
            swipeRefreshLayout.setRefreshing(true, R.drawable.ic_google, 10);
        } else if (action == 4) {
            swipeRefreshLayout.setRefreshing(true, R.drawable.ic_sleep, 10);
        } else if (action == 5) {
            swipeRefreshLayout.setRefreshing(true, R.drawable.ic_sort, 5);
        } else {
            swipeRefreshLayout.setRefreshing(true, R.drawable.ic_sort, 5);
        }
    }


    /**
     * Overflow button in the top bar; onCreate builds its popup menu, and onKeyUp clicks it for
     * the menu key.
     */
    private ImageButton more;

    /**
     * Offers call, text and copy for a dialled number, plus add-contact when the number has no
     * contact name. If the contacts query throws, for example without contacts permission, the
     * method returns and shows no dialog at all.
     */
    public void showMoreDialog(View view, String number) {

        Cursor cursor;
        String name = null;
        try {
            // Uri.encode keeps characters such as + or # in the number from being read as URI
            // syntax in the lookup path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = App.get().getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
        } catch (Exception e) {
            return;
        }

        // Only the first match's display name is used; a null cursor or no match leaves name null,
        // which selects the four-item list.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        CharSequence[] items = {
                getString(R.string.contact_dialog_call) + " " + number,
                getString(R.string.contact_dialog_text),
                getString(R.string.contact_dialog_copy),
                getString(R.string.contact_dialog_add)};
        // With a known name the list drops add-contact, so index 3 in the switch below is only
        // reachable for unknown numbers.
        if (name != null) {
            items = new CharSequence[]{
                    getString(R.string.contact_dialog_call) + " " + name,
                    getString(R.string.contact_dialog_text),
                    getString(R.string.contact_dialog_copy)};
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, Settings.getDialogTheme());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case 0:
                        // Without CALL_PHONE the tap only requests the permission.
                        // onRequestPermissionsResult returns without calling, so the user must
                        // pick Call again after granting.
                        if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(Main.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                        } else {
                            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                            startActivity(intent);
                        }
                        break;
                    case 1:
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
                        startActivity(smsIntent);
                        break;
                    case 2:
                        Utilities.copyToClipboard(number);
                        break;
                    case 3:

                        // Opens the contact editor pre-filled with the number; the result comes
                        // back as REQUEST_CREATE_CONTACT, which asks App for an item update so the
                        // new contact appears.
                        intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                        intent.putExtra(ContactsContract.Intents.Insert.NOTES, "");

                        startActivityForResult(intent, REQUEST_CREATE_CONTACT);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * HOME key down and up events are consumed here and never reach super; home presses are
     * handled through onNewIntent.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyAction = event.getAction();
        if (keyAction == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    Log.i("Main", "KEYCODE_HOME DOWN");
                    return true;
            }
        } else if (keyAction == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {

                case KeyEvent.KEYCODE_HOME:
                    Log.i("Main", "KEYCODE_HOME UP");
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void refreshGrid() {
        if (mSectionsPagerAdapter != null)
            mSectionsPagerAdapter.updateLaunchItems();
    }

    /**
     * Rebuilds the whole section pager 100 ms after the last call. The TimerTask runs on the timer
     * thread, so the UI work is posted to handler. A fresh adapter from SectionPagerAdapter.init
     * replaces the old one, the tabs are rebound and the home page is selected.
     */
    public void refreshMainPager() {

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.log(Log.INFO, getClass().getSimpleName(), "refreshMainPager");
                        Log.wtf(TAG, "refreshMainPager ");
                        if (mViewPager == null) {
                            Log.wtf(TAG, "refreshMainPager called but viewpager is null");
                            return;
                        }
                        hideKeyboard();
                        // A new adapter instance replaces the old one, so sections are rebuilt
                        // from the current settings rather than patched.
                        mSectionsPagerAdapter = SectionPagerAdapter.init(getSupportFragmentManager());
                        mViewPager.setAdapter(mSectionsPagerAdapter);
                        try {
                            mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage());
                        } catch (Exception e) {
                        }
                        mSlidingTabLayout.setViewPager(mViewPager);

                        // The home page is selected a second time 100 ms later; failures from the
                        // first attempt are swallowed, and this repeat runs after the pager has
                        // taken the new adapter.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage());
                            }
                        }, 100);

                        // Clearing the cached transformer makes the next transformPage reread the
                        // setting; the dialpad reloads its translations; wallpaperHasChanged
                        // forces the next updateWallpaper to extract colours again.
                        settingstransformer = null;
                        keyboard.initTranslations();
                        wallpaperHasChanged = true;

                    }
                });
            }
        }, 100);
    }

    /**
     * Restarts the item load and shows a progress dialog until it finishes. A pool thread sleeps
     * 500 ms between checks of isUpdating, so the dialog stays at least half a second. On finish
     * it broadcasts req_resort_permissions, which mBroadcastReceiver turns into startTask(true).
     */
    public void updateLaunchItems() {
        App.get().getTaskFragment().startTask(false);

        new AsyncTask<String, String, String>() {
            ProgressDialog pd = null;

            protected void onPreExecute() {
                pd = new ProgressDialog(Main.this);
                pd.setMessage("Updating launchitems..");
                pd.show();
            }

            @Override
            protected String doInBackground(String... params) {
                // Polling ends only when isUpdating returns false; an interrupt just prints and
                // the loop continues.
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!App.get().getTaskFragment().isUpdating()) {
                        break;
                    }
                }
                return null;
            }

            protected void onPostExecute(String result) {
                pd.dismiss();
                App.get().sendBroadcast(new Intent("req_resort_permissions"));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Tears down what onCreate and onStart set up: the broadcast receiver, widget host listening
     * and the contacts observer, with super called last.
     */
    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "onDestroy");
        Analytics.log(Log.INFO, getClass().getSimpleName(), "onDestroy");
        unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(App.get()).unregisterReceiver(mBroadcastReceiver);
        getAppWidgetHost().stopListening();
        getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    /**
     * Every BaseFragment attached to this activity is remembered weakly; other fragment types are
     * ignored.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BaseFragment) {
            fragmentlist.add(new WeakReference<>((BaseFragment) fragment));
        }
    }

    /**
     * Returns the fragments still reachable, in attach order; cleared references are skipped.
     */
    public ArrayList<BaseFragment> getActiveFragments() {
        ArrayList<BaseFragment> ret = new ArrayList<>();
        for (WeakReference<BaseFragment> ref : fragmentlist) {
            if (ref.get() != null) {
                ret.add(ref.get());
            }
        }
        return ret;
    }

    /**
     * Order matters here: window flags are set first, then App learns of this activity, the
     * first-launch counter is updated, the handler is created, the section and dialpad pagers are
     * built, the task fragment is found or added, receivers are registered, and the contacts
     * observer is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.log(Log.INFO, getClass().getSimpleName(), "onCreate");

        try {
            // A failure to set window flags is logged and creation continues with default bars.
            setWindowBars();
        } catch (Exception e) {
            Analytics.log(Log.INFO, getClass().getSimpleName(), "Couldnt setWIndowBars " + e.toString());
        }

        // App keeps a reference to the current Main; onResume sets it again.
        App.get().setMain(this);

        // Counts activity creations under firstlaunchint. With neither key present, this is the
        // first run: the counter becomes 1 and the setup wizard opens. Every later creation adds
        // one, so the fourth creation stores 4, which is the point where onResumeTimer may offer
        // the default-home dialog. commit writes the first value synchronously.
        if (!App.get().getSharedPreferences().contains("firstlaunchint") && !App.get().getSharedPreferences().contains("firstlaunch")) {
            App.get().getSharedPreferences().edit().putInt("firstlaunchint", 1).commit();
            startActivity(new Intent(this, WizardActivity.class));
        } else {
            App.get().getSharedPreferences().edit().putInt("firstlaunchint", App.get().getSharedPreferences().getInt("firstlaunchint", 1) + 1).apply();
        }

        Config.setTouchConfigs(this);

        getToolbar().setNavigationIcon(R.drawable.ic_launcher);

        // Must exist before anything below posts work; onResume and the receivers rely on it as
        // well.
        handler = new Handler();

        // The toolbar is hidden; the sliding tabs and the more button act as the top bar instead.
        getToolbar().setVisibility(View.GONE);

        // init the adapter sections in the init() method
        if (mSectionsPagerAdapter == null) {
            mSectionsPagerAdapter = SectionPagerAdapter.init(getSupportFragmentManager());
        }

        // The pull layout is only an indicator: it is disabled for touch, and the gesture code
        // turns its spinner on and off.
        swipeRefreshLayout = (NewSwipeRefreshLayout) findViewById(R.id.pull_to_refresh);
        swipeRefreshLayout.setEnabled(false);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (MainViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 99 keeps every section of a normal-sized adapter created at once, so
        // off-screen pages keep their views when the user swipes.
        mViewPager.setOffscreenPageLimit(99);
        mViewPager.setPagingEnabled(true);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setSelectedIndicatorColors(Color.WHITE);
        // The tab layout is bound to the pager and carries the page-change listener; updateTabText
        // and refreshMainPager rebind it the same way.
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(pageChangeListener);

        mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage());
        // The transformer delegates to the effect chosen in settings; true draws pages in reverse
        // order.
        mViewPager.setPageTransformer(true, transformer);

        // Second, smaller pager with two fixed pages: history at 0 and dialpad at 1. It starts on
        // the dialpad.
        dialpadpager = (WrapcontentViewPager) findViewById(R.id.dialpadpager);
        dialpadadapter = new DialpadPagerAdapter();
        dialpadpager.setAdapter(dialpadadapter);
        dialpadpager.setCurrentItem(1);
        // A negative margin of 100 dp makes the two dialpad pages overlap by that much while
        // swiping.
        dialpadpager.setPageMargin(-Utilities.dpToPx(100));
        // Swiping to the history page is allowed only when history lives in the dialpad; onResume
        // re-evaluates this from the history-position setting.
        dialpadpager.setPagingEnabled(Settings.isHistoryInDialpad());

        dialpadpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The dialpad only takes input while its own page is showing; the history fragment
                // is told when it gains or loses focus.
                if (position != 1) {
                    keyboard.setEnabled(false);
                } else {
                    keyboard.setEnabled(true);
                }
                dialpadadapter.setInFocus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        keyboardroot = (LinearLayout) findViewById(R.id.keyboardroot);
        keyboard = (DialPad) findViewById(R.id.dialpad);
        keyboard.setOnDialPadListener(dialPadListener);

        // Builds the overflow popup on each click so the lock-desktop checkbox reflects the
        // current setting. Any exception from a menu action, for example a missing store app
        // making the launch intent null, falls back to opening the launcher's preferences.
        more = (ImageButton) findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogMorePopup = new PopupMenu(Main.this, more, Gravity.RIGHT);
                MenuInflater inflater = dialogMorePopup.getMenuInflater();
                inflater.inflate(R.menu.popup, dialogMorePopup.getMenu());

                dialogMorePopup.getMenu().findItem(R.id.lockdesktop).setChecked(Settings.getLockDesktop());
                dialogMorePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.action_setwallpaper) {
                                Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
                                startActivity(Intent.createChooser(wallpaperIntent, getString(R.string.menu_wallpaper)));
                            } else if (item.getItemId() == R.id.action_store) {
                                Intent marketIntent = getPackageManager()
                                        .getLaunchIntentForPackage("com.android.vending");
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(marketIntent);
                            } else if (item.getItemId() == R.id.action_settings) {
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                startActivity(settingsIntent);
                            } else if (item.getItemId() == R.id.action_rocketsettings) {
                                startPreferences();
                            } else if (item.getItemId() == R.id.action_reset) {
                                Intent resetIntent = new Intent(Main.this, WizardActivity.class);
                                startActivity(resetIntent);
                            } else if (item.getItemId() == R.id.lockdesktop) {
                                // Flips the lock and reports the new state; the same setting
                                // blocks the widget button in the long-press dialog.
                                Settings.setLockDesktop(!Settings.getLockDesktop());
                                if (Settings.getLockDesktop()) {
                                    Utilities.showSnackbar(R.string.menu_lockdesktop_on);
                                } else {
                                    Utilities.showSnackbar(R.string.menu_lockdesktop_off);
                                }
                            } else {
                                Toast.makeText(Main.this, "You Clicked : " + item.getTitle(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            startPreferences();
                        }
                        return true;
                    }
                });
                dialogMorePopup.show();
            }
        });

        // find the retained fragment on activity restarts
        FragmentManager fm = getSupportFragmentManager();
        // A retained TaskFragment survives recreation and is found by its tag; on first creation
        // the singleton is added under that tag unless it is already added.
        mTaskFragment = (TaskFragment) fm.findFragmentByTag("task");

        if (mTaskFragment == null) {
            mTaskFragment = TaskFragment.getSingletonInstance();
            if (!mTaskFragment.isAdded()) {
                fm.beginTransaction().add(mTaskFragment, "task").commit();
            }
        } else {
            // the retained fragment is not created again, so its reload is asked for the new pages
            mTaskFragment.loadSortAndUpdateGrids();
        }
        // App exposes the task fragment to the receivers, the content observer and other classes,
        // and a load starts for every creation.
        App.get().setTaskFragment(mTaskFragment);
        mTaskFragment.startTask(false);

        // register broadcast receiver
        IntentFilter filter = new IntentFilter();
        // All filters below feed the one receiver. onReceive dispatches on the action, and any
        // action it does not name explicitly ends in a grid reload.
        filter.addAction(REFRESHMAINPAGER);
        filter.addAction(FINISHED_UPDATE);
        filter.addAction("req_resort_permissions");
        registerReceiver(mBroadcastReceiver, filter);

        IntentFilter filterOne = new IntentFilter();
        filterOne.addAction("android.intent.action.CREATE_SHORTCUT");
        registerReceiver(mBroadcastReceiver, filterOne);

        IntentFilter wallpaperfilter = new IntentFilter();
        wallpaperfilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        wallpaperfilter.addAction(Intent.ACTION_SCREEN_ON);
        wallpaperfilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mBroadcastReceiver, wallpaperfilter);

        // Package broadcasts carry package: URIs, so the filter needs the package data scheme to
        // match them.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        packageFilter.addDataScheme("package");
        registerReceiver(mBroadcastReceiver, packageFilter, PERMISSION_INSTALL_SHORTCUT, null);
        registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_INSTALL_SHORTCUT), PERMISSION_INSTALL_SHORTCUT, null);

        // The dialpad area starts visible only when the home page is one of the pages that show
        // filtered results.
        if (mSectionsPagerAdapter.isOnPages(mSectionsPagerAdapter.getHomePage())) {
            findViewById(R.id.keyboardroot).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.keyboardroot).setVisibility(View.GONE);
        }

        dragInit();
        Analytics.log(Log.INFO, getClass().getSimpleName(), "onCreate done");

        // The contacts observer is registered only if the permission is already held when the
        // activity is created; a later grant takes effect from the next creation.
        if (checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            getApplicationContext().getContentResolver().
                    registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
            Log.d(TAG, "Registered Receiver for contacts");
        } else {
            Log.e(TAG, "Not granted permission for reading contacts yet");
        }
    }

    /**
     * Created with a null Handler, so onChange runs on the thread that delivers the notification.
     * A contacts change zeroes the task's last-run time and schedules a new run with 30 as the
     * argument, so edits reach the grids.
     */
    ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i(TAG, "Contacts onChange");
            App.get().getTaskFragment().lastExecuteTime = 0;
            App.get().getTaskFragment().scheduleTask(30);
        }

        // Changes made by this app also trigger a reload.
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    /**
     * Each request here asks for one permission, so only the first result is checked; an empty
     * result array, as on a cancelled request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            // A call-permission result does nothing further; the pending call is not placed.
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                return;
            }
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // With contacts granted, items are reloaded with a progress dialog; a denial only
                // shows an explanation.
                if (permissionGranted) {
                    updateLaunchItems();
                } else {

                    new android.support.v7.app.AlertDialog.Builder(this, Settings.getDialogTheme())
                            .setTitle("Contacts functionality disabled")
                            .setMessage("You will not be able to dial for contacts until this is enabled.")
                            .show();
                }
                return;
            }
            // A storage denial turns wallpaper colours off, so updateWallpaper stops asking for
            // the permission on every resume.
            case MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE: {
                if (permissionGranted) {
                    updateWallpaper();
                } else {
                    Settings.setThemeGetWallpaperColors(false);
                    new android.support.v7.app.AlertDialog.Builder(this, Settings.getDialogTheme())
                            .setTitle("Wallpaper colors disabled")
                            .setMessage("T9 Launcher will not be extracting theme colors from your wallpaper until this is enabled.")
                            .show();
                }
                return;
            }
            default: {
            }
        }
    }

    /**
     * On KitKat and later, fully transparent bars let the layout extend under them; otherwise both
     * bars become translucent. In both cases the statuspadding view is sized to the status bar so
     * content starts below it. hideKeyboard and showKeyboard swap these flags later.
     */
    private void setWindowBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            if (Settings.getSystemBarsFullyTransparent()) {
                w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            findViewById(R.id.statuspadding).setMinimumHeight(Utilities.getStatusBarHeight());
            findViewById(R.id.statuspadding).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the store app by its package launch intent, bringing an existing task to the front.
     */
    private void startAndroidMarket() {
        Intent marketIntent = getPackageManager()
                .getLaunchIntentForPackage("com.android.vending");
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(marketIntent);
    }

    /**
     * Exceptions from starting the preferences screen are ignored.
     */
    private void startPreferences() {
        try {
            Intent intent = new Intent(this, PreferenceActivity.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }


    /**
     * History-position setting 0 keeps history in the dialpad pager as a HistoryFragment; any
     * other value lets the section adapter show it. commitAllowingStateLoss is used because this
     * also runs from posted and timer work, which can happen after state is saved.
     */
    private void populateHistoryList() {
        try {
            if (Settings.getHistoryPosition() == 0) {
                if (historyFragment == null) {
                    historyFragment = HistoryFragment.newInstance();
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.historylistview, historyFragment).commitAllowingStateLoss();
                }
                //detect detached
                if (historyFragment.isDetached()) {
                    // A detached fragment is dropped and a new one is created by recursion; the
                    // new fragment is not detached, so the recursion stops after one level.
                    historyFragment = null;
                    populateHistoryList();
                    return;
                } else {
                    historyFragment.update();
                }
            } else {
                mSectionsPagerAdapter.updateHistoryList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the launcher resets the hiding flag, closes the long-press and widget dialogs, and
     * ends any drag in progress.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.log(Log.INFO, getClass().getSimpleName(), "onPause");

        isKeyboardHiding = false;

        if (longpressDialog != null && longpressDialog.isShowing()) {
            longpressDialog.dismiss();
        }
        if (widgetDialog != null && widgetDialog.isShowing()) {
            widgetDialog.dismiss();
        }
        dragDroppedItem();
    }

    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Keyboardrunnable");
            showKeyboard(false);
        }
    };

    private boolean resetUI = false;

    /**
     * Puts the UI back to its resting state: home page without animation, empty filter, dialpad
     * hidden, home fragment on its widgets. Screen off schedules it after 55 seconds, and onResume
     * cancels it.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "resetRunnable");
            resetUI = true;
            mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage(), false);
            if (keyboard != null) keyboard.clearFilter();
            hideKeyboard();
            mSectionsPagerAdapter.getHomeFragment().scrollToWidget(false);
        }
    };

    /**
     * delay is in milliseconds; the log shows whole seconds, so 55000 logs as 55s.
     */
    public void startResetUI(long delay) {
        Log.i(TAG, "startResetUI " + delay / 1000 + "s");
        handler.postDelayed(resetRunnable, delay);
    }

    /**
     * Runs on every return to the launcher. It applies the nav-hidden layout, cancels pending show
     * and reset runnables, rebuilds the pager if App asked for it, restores the pager after a
     * long-press zoom, refreshes colours, and leaves the slower checks to onResumeTimer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.log(Log.INFO, getClass().getSimpleName(), "onResume");

        Log.d(TAG, "onResume");
        if (Settings.isNavHidden()) {
            findViewById(R.id.topframe).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                findViewById(R.id.statuspadding).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.topframe).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                findViewById(R.id.statuspadding).setVisibility(View.VISIBLE);
            }
        }
        handler.removeCallbacks(showKeyboardRunnable);
        handler.removeCallbacks(resetRunnable);
        App.get().setMain(this);
        // The flag is consumed before rebuilding, so one request causes exactly one rebuild.
        if (App.refreshMainPagerOnResume) {
            App.refreshMainPagerOnResume = false;
            refreshMainPager();
        }
        // The long-press dialog scales the pager down and tints it; this restores full size and a
        // transparent background in case the dialog was left without its dismiss handler running.
        if (mViewPager != null) {
            mViewPager.setScaleX(1);
            mViewPager.setScaleY(1);
            mViewPager.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        }

        dialpadpager.setPagingEnabled(Settings.getHistoryPosition() == 0);

        setColors();

        onResumeTimer();
        // Only on the first creation, where firstlaunchint is 1, and only while items are still
        // loading, a progress dialog polls every 500 ms until loading ends.
        if (App.get().getTaskFragment().isUpdating() && App.get().getSharedPreferences().getInt("firstlaunchint", 1) < 2) {
            new AsyncTask<String, String, String>() {
                ProgressDialog pd = null;

                protected void onPreExecute() {
                    pd = new ProgressDialog(Main.this);
                    pd.setMessage("Updating launchitems..");
                    pd.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    while (true) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!App.get().getTaskFragment().isUpdating()) {
                            break;
                        }
                    }
                    return null;
                }

                protected void onPostExecute(String result) {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Resume work delayed by 250 ms and run on the UI thread. It handles the default-home prompt,
     * the rating prompt, history, page focus, wallpaper colours, the power-saving flag and a
     * background item load. The timer is replaced on each resume, so quick resumes run it once.
     */
    private void onResumeTimer() {
        if (resumeTimer != null) {
            resumeTimer.cancel();
            resumeTimer = null;
        }
        resumeTimer = new Timer();
        resumeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onResume Timer");

                        boolean isMyLauncherDefault = FakeHome.isMyLauncherDefault(Main.this);
                        boolean thisAppNeverShow = App.get().getSharedPreferences().contains("defaulthomedialog_never");
                        // The prompt appears when this app is not the default home, at least four
                        // creations have been counted, and the user never chose Never. It is not
                        // stacked on a copy that is already showing.
                        if (!isMyLauncherDefault && App.get().getSharedPreferences().getInt("firstlaunchint", 1) > 3 && !thisAppNeverShow) {
                            if (defaultHomeDialog == null || !defaultHomeDialog.isShowing()) {
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(Main.this, Settings.getDialogTheme());
                                builder1.setTitle(R.string.dialog_default_home_title);
                                builder1.setMessage(R.string.dialog_default_home_message);
                                builder1.setPositiveButton(R.string.dialog_default_home_setdefault, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        FakeHome.showChooser(Main.this);
                                        defaultHomeDialog = null;
                                    }
                                });
                                builder1.setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        defaultHomeDialog = null;
                                    }
                                });
                                // Never asks for confirmation first; only Yes stores the key, and
                                // only the key's presence is checked.
                                builder1.setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(Main.this, Settings.getDialogTheme());
                                        builder1.setTitle(R.string.dialog_default_home_never_title);
                                        builder1.setMessage(R.string.dialog_default_home_never_message);
                                        builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Utilities.showToast(Main.this, R.string.dialog_default_home_never_toast);
                                                App.get().getSharedPreferences().edit().putBoolean("defaulthomedialog_never", true).commit();
                                                defaultHomeDialog = null;
                                            }
                                        });
                                        builder1.setNegativeButton(R.string.cancel, null);
                                        builder1.show();
                                    }
                                });

                                defaultHomeDialog = builder1.create();
                                defaultHomeDialog.show();
                            }
                        }

                        // The rating prompt threshold defaults to 25 launches. Either Rate or
                        // Never writes first_ratedialog, and its presence stops the prompt
                        // whatever its value. Not now moves the threshold to the current count
                        // plus 10, so at count 26 it becomes 36 and the prompt returns at 37.
                        int ratingPrompt = App.get().getSharedPreferences().getInt("first_ratedialog_threshold", 25);
                        if (App.get().getLaunchCount() > ratingPrompt && !App.get().getSharedPreferences().contains("first_ratedialog")) {
                            showRateDialog();
                        }

                        populateHistoryList();

                        mSectionsPagerAdapter.setFocus(mViewPager.getCurrentItem());

                        updateWallpaper();

                        // Power-save mode is only checked on API 21 and later; while it is on, the
                        // background item load is skipped.
                        App.isPowersaving = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            PowerManager pm = (PowerManager) App.get().getSystemService(Context.POWER_SERVICE);
                            if (pm.isPowerSaveMode()) {
                                App.isPowersaving = true;
                            }
                        }
                        if (!App.isPowersaving) {
                            App.get().getTaskFragment().startTask(false);
                        }
                    }
                });
            }
        }, 250);
    }

    private AlertDialog rateDialog = null;

    /**
     * Not shown again while already visible. Each button writes a preference that decides whether
     * and when onResumeTimer offers it next.
     */
    private void showRateDialog() {
        if (rateDialog != null && rateDialog.isShowing()) return;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, Settings.getDialogTheme());
        builder1.setTitle(R.string.dialog_rate_title);
        builder1.setMessage(R.string.dialog_rate_message);
        builder1.setPositiveButton(R.string.dialog_rate_letsdoit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                App.get().getSharedPreferences().edit().putBoolean("first_ratedialog", true).commit();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=se.dw.rocketlauncher"));
                startActivity(i);
            }
        });
        builder1.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                App.get().getSharedPreferences().edit().putBoolean("first_ratedialog", false).commit();
            }
        });
        builder1.setNeutralButton(R.string.notnow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                App.get().getSharedPreferences().edit().putInt("first_ratedialog_threshold", App.get().getLaunchCount() + 10).commit();
            }
        });
        rateDialog = builder1.create();
        rateDialog.show();
    }

    /**
     * The hardware menu key opens the same popup as the more button.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                findViewById(R.id.more).performClick();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Folder dialogs are tracked globally in App; the popup belongs to this activity.
     */
    private void closeDialogs() {
        if (App.dialogActiveFolder != null) {
            App.dialogActiveFolder.dismiss();
        }
        if (dialogMorePopup != null) {
            dialogMorePopup.dismiss();
        }
    }

    /**
     * A running launcher receives home presses and assist requests here. Open dialogs are closed
     * first. Assist opens the dialpad over the home grid; a main intent toggles the home UI only
     * when the launcher was already in front.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Log.i("Main", "onNewIntent keyboardvisible=" + isKeyboardVisible());

        closeDialogs();

        if (Intent.ACTION_ASSIST.equals(intent.getAction())) {
            if (!(mSectionsPagerAdapter.getCurrentFragment(mViewPager.getCurrentItem()) instanceof GridFragment)) {
                mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage(), Settings.getAnimationEnabled());
            }
            mSectionsPagerAdapter.getHomeFragment().scrollToGrid(Settings.getAnimationEnabled());
            showKeyboard(true);
        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            // FLAG_ACTIVITY_BROUGHT_TO_FRONT is set when the launcher comes forward from behind
            // another app. Its absence means home was pressed while the launcher was already
            // showing.
            boolean alreadyOnHome = ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                    != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            if (alreadyOnHome) {

                // A home press during widget resize only ends the resize.
                if (resizing) {
                    dragStopResize();
                    return;
                }

                Log.i(TAG, "onNewIntent alreadyOnHome");
                // With history as page 0 of the main pager, home from that page returns to the
                // home page and stops there.
                if (Settings.getHistoryPosition() == 1) {
                    if (mViewPager.getCurrentItem() == 0) {
                        mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage(), Settings.getAnimationEnabled());
                        return;
                    }
                }

                boolean keyboardVisible = isKeyboardVisible();
                boolean awayFromHomePage = (mViewPager.getCurrentItem() != mSectionsPagerAdapter.getHomePage());
                // Home toggles between grid and widgets. Away from home it goes home to the grid;
                // on home with the toggle setting it hides the dialpad and shows widgets;
                // otherwise it stays on the grid. With the dialpad closed it opens the dialpad.
                if (keyboardVisible) {
                    if (awayFromHomePage) {
                        mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage(), Settings.getAnimationEnabled());
                        mSectionsPagerAdapter.getHomeFragment().scrollToGrid(!awayFromHomePage);
                    } else if (Settings.homeTogglesDialpad()) {
                        hideKeyboard();
                        mSectionsPagerAdapter.getHomeFragment().scrollToWidget(!awayFromHomePage);
                    } else {
                        mSectionsPagerAdapter.getHomeFragment().scrollToGrid(!awayFromHomePage);
                    }
                } else {
                    setKeyboardVisible(true);
                    if (mSectionsPagerAdapter.getHomeFragment().getCurrentWidgetFragment() != null)
                        mSectionsPagerAdapter.getHomeFragment().scrollToGrid(!awayFromHomePage);
                }
                mSectionsPagerAdapter.scrollToTop();
            } else {
                // we just came home, dont do stuff here!
                Log.i(TAG, "onNewIntent not on home");
            }
        } else {
            Log.i(TAG, "onNewIntent but not a Main intent?");
        }
    }

    /**
     * A dialpad mid-hide, or an INVISIBLE one, counts as not visible; only VISIBLE with no hide in
     * progress returns true.
     */
    private boolean isKeyboardVisible() {
        if (keyboardroot == null) return false;
        return (keyboardroot.getVisibility() != View.GONE && !isKeyboardHiding)
                && (keyboardroot.getVisibility() == View.VISIBLE);
    }

    private void setKeyboardVisible(boolean visible) {
        if (visible) showKeyboard(true);
        else hideKeyboard();
    }

    /**
     * Hiding has stages. If history is showing in the dialpad pager, the call only returns to the
     * dialpad page, so a second call is needed to hide. The home fragment may move to widgets even
     * when the dialpad is already hidden. Then the dialpad animates out, clears its filter and
     * rebuilds tabs at the end.
     */
    public void hideKeyboard() {
        Analytics.log(Log.INFO, getClass().getSimpleName(), "hideKeyboard");

        //go to first page
        if (dialpadpager.getCurrentItem() != 1) {
            // Returns right after switching back to the dialpad page.
            dialpadpager.setCurrentItem(1);
            return;
        }

        // Runs before the visibility check, so with this setting a hide request always resets the
        // home fragment to its widgets.
        if (Settings.hideAppsAndContactsOnBack()) {
            boolean awayFromHomePage = (mViewPager.getCurrentItem() != mSectionsPagerAdapter.getHomePage());
            mSectionsPagerAdapter.getHomeFragment().scrollToWidget(!awayFromHomePage);
        }

        // Already hidden or already hiding: the rest would restart the animation, so it stops
        // here.
        if ((keyboardroot.getVisibility() == View.GONE || isKeyboardHiding)) return;

        if (mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.keyboardVisible(false);
            mSectionsPagerAdapter.updateLaunchItems();
        }

        Animation outAnimation;
        // Animation factor 0 disables animation: the dialpad hides immediately with the same
        // end-state steps the animations run at their end.
        if (Settings.getAnimationFactor() == 0) {
            keyboardroot.setVisibility(View.GONE);
            keyboard.clearFilter();
            isKeyboardHiding = false;
            updateTabText();
            return;
        }

        Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        findViewById(R.id.dialpadshadow).startAnimation(fadeout);

        // On Lollipop and later, with the setting on, the dialpad shrinks in a circle from its
        // centre. The starting radius is its width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Settings.lollipopAnimations()) {
            // get the center for the clipping circle
            int cx = (keyboardroot.getLeft() + keyboardroot.getRight()) / 2;
            int cy = (keyboardroot.getTop() + keyboardroot.getBottom()) / 2;

            // get the start radius for the clipping circle
            int initialRadius = keyboardroot.getWidth();

            //check if attachedToWindow and start animation then
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyboardroot.isAttachedToWindow()) {
                // create the animator for this view (the end radius is zero)
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(keyboardroot, cx, cy, initialRadius, 0);
                // Duration is 25 ms per factor step, so factor 10 gives 250 ms.
                anim.setDuration(25 * Settings.getAnimationFactor());
                // make the view invisible when the animation is done
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        keyboardroot.setVisibility(View.GONE);
                        keyboard.clearFilter();
                        isKeyboardHiding = false;
                        updateTabText();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Marks hiding for the whole animation so showKeyboard and
                        // isKeyboardVisible can tell.
                        isKeyboardHiding = true;
                    }
                });

                // start the animation
                anim.start();
            } else {
                // A circular reveal needs an attached view. When the root is not attached, hiding
                // waits: once it attaches, hideKeyboard runs again if the dialpad still counts as
                // visible.
                keyboardroot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (isKeyboardVisible()) {
                            hideKeyboard();
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {

                    }
                });
            }
        } else {

            // Pre-Lollipop path, or animations off: a slide-out lasting 15 ms per factor step,
            // with the same start and end bookkeeping as the circular version.
            outAnimation = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);
            outAnimation.setDuration(15 * Settings.getAnimationFactor());
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    isKeyboardHiding = true;
                }

                public void onAnimationEnd(Animation animation) {
                    keyboardroot.setVisibility(View.GONE);
                    keyboard.clearFilter();
                    isKeyboardHiding = false;
                    updateTabText();
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            keyboardroot.startAnimation(outAnimation);
        }

        // In fully transparent mode, the layout extends under the bars while the dialpad is
        // hidden; showKeyboard switches back to translucent bars.
        if (Settings.getSystemBarsFullyTransparent() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private boolean resizing = false;

    /**
     * Resize mode disables paging; the resizing flag also makes the gesture handlers, home presses
     * and back presses stop the resize or ignore input.
     */
    public void dragResizing(boolean resize) {
        resizing = resize;
        mViewPager.setPagingEnabled(!resizing);
    }

    /**
     * Rebinding the tab layout to the pager builds its tabs again from the adapter.
     */
    public void updateTabText() {
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    /**
     * Opens the dialpad on its digits page. If a hide animation is running, it is cleared and the
     * call retries every 15 ms without animation until the hiding flag is off. If it is already
     * visible, it is just forced visible. Otherwise the adapter is told, the dialpad shown and
     * optionally animated, and one-time hints follow.
     */
    private void showKeyboard(boolean animate) {
        Analytics.log(Log.INFO, getClass().getSimpleName(), "showKeyboard");

        if (keyboardroot == null || keyboard == null) {
            return;
        }

        if (dialpadpager != null && dialpadadapter != null) {
            dialpadpager.setCurrentItem(1);
        }

        if (isKeyboardHiding) {
            Log.wtf(TAG, "DIALPAD IS ALREADY HIDING:::");
            keyboardroot.clearAnimation();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(false);
                }
            }, 15);
            return;
        }
        if (keyboardroot.getVisibility() == View.VISIBLE) {
            Log.wtf(TAG, "DIALPAD IS ALREADY VISIBLE:::");
            keyboardroot.clearAnimation();
            keyboard.setVisibility(View.VISIBLE);
            keyboardroot.setVisibility(View.VISIBLE);
            return;
        }

        // The adapter learns about the dialpad before it becomes visible, so sections refresh for
        // the open state.
        if (mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.keyboardVisible(true);
            mSectionsPagerAdapter.updateLaunchItems();
        }
        keyboardroot.clearAnimation();
        keyboard.setVisibility(View.VISIBLE);
        keyboardroot.setVisibility(View.VISIBLE);

        // Views are already visible at this point, so skipping animation still leaves a usable
        // dialpad.
        if (Settings.getAnimationFactor() == 0 || !animate) {
            Log.wtf(TAG, "DIALPAD DONT ANIMATE:::");
            return;
        }

        if (keyboardroot == null || keyboard == null) {
            return;
        }

        Animation fadein = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        findViewById(R.id.dialpadshadow).startAnimation(fadein);

        // Lollipop circular reveal from radius 0 to the larger side of the dialpad pager, lasting
        // 50 ms per factor step, so factor 10 gives 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Settings.lollipopAnimations()) {
            // get the center for the clipping circle
            int cx = (dialpadpager.getLeft() + dialpadpager.getRight()) / 2;
            int cy = (dialpadpager.getTop() + dialpadpager.getBottom()) / 2;

            // get the final radius for the clipping circle
            int finalRadius = Math.max(dialpadpager.getWidth(), dialpadpager.getHeight());

            // create the animator for this view (the start radius is zero)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Left plus right equal to 0 means the root has not been laid out, so the reveal
                // is skipped; a RuntimeException from the animator, as on a detached view, is
                // skipped the same way.
                if (keyboardroot.getLeft() + keyboardroot.getRight() == 0) {
                    Log.d(TAG, "Keyboard not ready to animate yet! Skipping animation");

                } else {
                    try {
                        Animator anim =
                                ViewAnimationUtils.createCircularReveal(keyboardroot, cx, cy, 0, finalRadius);
                        anim.setDuration(50 * Settings.getAnimationFactor());
                        anim.start();
                    } catch (RuntimeException e) {
                        Log.d(TAG, "Keyboard not ready to animate yet! Skipping animation");
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Pre-Lollipop slide-in lasting 15 ms per factor step, with the digits animated in as
            // well.
            Animation tempin = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
            tempin.setDuration(15 * Settings.getAnimationFactor());
            dialpadpager.startAnimation(tempin);
            keyboard.animateNumbers();
        }

        // The first time the dialpad opens with history inside it, the history page is peeked once
        // after one second; the preference key keeps it from repeating.
        if (!App.get().getSharedPreferences().contains("first_show_history2") && Settings.getHistoryPosition() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    App.get().getSharedPreferences().edit().putBoolean("first_show_history2", true).commit();
                    animateHistory();
                }
            }, 1000);
        }
        // The dialpad is told it is visible half a second later, whether or not an animation ran.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                keyboard.setVisible(true);
            }
        }, 500);

        // The reverse of the flag swap in hideKeyboard: translucent bars while the dialpad is
        // open.
        if (Settings.getSystemBarsFullyTransparent() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Asked each time the dialpad opens until the user picks one of its buttons.
        tryShowNavpaddingDialog();

    }

    /**
     * Only on KitKat and later, only while setNavbarPadding2 is unset, and only when the device
     * reports both back and home keys. Virtual stores "1"; physical stores "2" and also rebuilds
     * the pager so the new padding applies. Dismissing without a choice leaves the key unset, so
     * it asks again next time.
     */
    private void tryShowNavpaddingDialog() {
        if (!PreferenceManager.getDefaultSharedPreferences(App.get()).contains("setNavbarPadding2") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            if (hasBackKey && hasHomeKey) {

                new AlertDialog.Builder(this, Settings.getDialogTheme())
                        .setTitle(R.string.dialog_padding_title)
                        .setMessage(R.string.dialog_padding_message)

                        .setPositiveButton(R.string.dialog_padding_virtual, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("setNavbarPadding2", "1").commit();
                                hideKeyboard();
                            }
                        })
                        .setNegativeButton(R.string.dialog_padding_physical, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("setNavbarPadding2", "2").commit();
                                hideKeyboard();
                                refreshMainPager();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Cached effect from settings, read lazily on the first transformPage; refreshMainPager clears
     * it so a changed setting applies. A null result from settings is looked up again on every
     * call and no transform is applied.
     */
    private ViewPager.PageTransformer settingstransformer = null;
    private final ViewPager.PageTransformer transformer = new ViewPager.PageTransformer() {
        public void transformPage(View view, float position) {

            if (settingstransformer == null) {
                settingstransformer = Settings.getViewPagerTransform();
            }
            if (settingstransformer != null) settingstransformer.transformPage(view, position);
        }
    };

    /**
     * One-time hint: slides to the history page and back to the dialpad 800 ms later.
     */
    private void animateHistory() {
        dialpadpager.setCurrentItem(0, true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialpadpager.setCurrentItem(1, true);
            }
        }, 800);
    }

    /**
     * Back works through a fixed priority: stop resize, end a drag, return the dialpad pager to
     * digits, clear the filter, hide the dialpad, go to the home page, scroll home to widgets.
     * super is never called, so back never leaves the launcher.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");

        if (resizing) {
            dragStopResize();
            return;
        }
        if (dragIsDragging()) {
            dragDroppedItem();
            return;
        }

        if (dialpadpager.getCurrentItem() != 1) {
            dialpadpager.setCurrentItem(1);
            return;
        }

        // One back press clears the whole filter rather than one digit.
        if (keyboard.getFilter().size() > 0) {
            Log.i(TAG, "onBackPressed, filter>0, clearing");
            keyboard.clearFilter();
        } else if (isKeyboardVisible()) {
            Log.i(TAG, "onBackPressed, filter==0, hiding keyboard");
            hideKeyboard();
        } else {
            boolean onHomePage = (mViewPager.getCurrentItem() == mSectionsPagerAdapter.getHomePage());
            if (!onHomePage) {
                mViewPager.setCurrentItem(mSectionsPagerAdapter.getHomePage(), Settings.getAnimationEnabled());
            } else {
                mSectionsPagerAdapter.getHomeFragment().scrollToWidget(onHomePage);
            }
        }
    }


    /**
     * Internal broadcast actions, registered together with the system actions in onCreate.
     */
    private static final String REFRESHMAINPAGER = "refreshMainPager";
    private static final String FINISHED_UPDATE = "finishedUpdate";
    /**
     * Handles screen on and off, resort requests, package installs and removals, shortcut install
     * requests, pager refresh, wallpaper changes and finished updates. The last if-chain sends
     * every action it does not name, screen and package actions included, to
     * loadSortAndUpdateGrids. The only exception is a removal that found its entry, which returns
     * early.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG + "[BReceiver]", "received broadcast = " + intent.getAction());

            // Screen on cancels the task scheduled at screen off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG + "[BReceiver]", "Screen ON");

                App.get().getTaskFragment().unscheduleTask();
                App.screenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG + "[BReceiver]", "Screen OFF");

                // Screen off schedules a background load with 55 as the argument, marks the screen
                // off, asks for the dialpad after wake, and resets the UI 55 seconds later unless
                // the user resumes first.
                App.get().getTaskFragment().scheduleTask(55);

                App.didLaunch = false;
                App.screenOn = false;
                App.showDialpadAfterScreenOff = true;

                try {
                    App.get().getMain().startResetUI(55000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("req_resort")) {
                Log.i(TAG + "[BReceiver]", "Received Resort request");
            } else if (intent.getAction().equals("req_resort_permissions")) {
                Log.i(TAG + "[BReceiver]", "Received Resort request by permission");

                // A permission-triggered resort restarts loading with true, the same argument
                // shortcut installs use.
                App.get().getTaskFragment().startTask(true);
            }


            // A new package is stored as a Realm entry built from its ApplicationInfo: saved JSON,
            // identifier and, for apps, the APPS type, all in one transaction. The grids are then
            // reloaded. A missing package or JSON failure is printed, and the Realm is closed in
            // every case.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Log.i(TAG, "package install intent " + intent.getDataString());
                // The data string has the form package:name, so removing the prefix leaves the
                // package name.
                String packageName = intent.getDataString().replace("package:", "");

                Realm realm = null;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);


                    realm = Realm.getInstance(context);
                    realm.beginTransaction();

                    RealmString realmstring = realm.createObject(RealmString.class);

                    LaunchItem info = Applications.createAppInfo(packageManager, applicationInfo);
                    realmstring.setItem("" + info.save().toString());
                    realmstring.setIdentifier("" + info.getIdentifier());

                    if (info instanceof AppInfo) realmstring.setType(LaunchItem.APPS);

                    realm.commitTransaction();

                    Log.i(TAG, "package install intent " + intent.getDataString() + "Added to realm!");
                    App.get().getTaskFragment().loadSortAndUpdateGrids();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }

            // Both removal actions are handled, and an uninstall can deliver both, so the second
            // usually finds no entry and takes the not-found branch. The launcher's own package is
            // ignored.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ||
                    Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
                if (intent.getDataString().equals("package:" + App.get().getPackageName())) {
                    Log.i(TAG, "NOT Sending Intent to Backgroundservice, its about us");
                    return;
                }

                String packageName = intent.getDataString().replace("package:", "");


                Realm realm = null;
                try {
                    realm = Realm.getInstance(context);
                    // The lookup expects app entries stored under identifier app- plus the package
                    // name.
                    RealmString realmstring = realm.where(RealmString.class).equalTo("identifier", "app-" + packageName).findFirst();

                    if (realmstring != null) {
                        realm.beginTransaction();
                        Log.d(TAG, "ACTION_PACKAGE_REMOVED Removing app=" + packageName + ", found " + realmstring.getIdentifier());
                        realmstring.removeFromRealm();
                        realm.commitTransaction();
                        // Returns after reloading, skipping the final if-chain.
                        App.get().getTaskFragment().loadSortAndUpdateGrids();
                        return;
                    } else {
                        Log.d(TAG, "ACTION_PACKAGE_REMOVED Could not find app=" + packageName);
                        // With no stored entry, icon data is cleared through ThemeTools, and the
                        // final chain still reloads the grids.
                        ThemeTools.removeAllIconsFor();
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }

            }


            // A shortcut request is sorted into three kinds: a web-app launch, a plain web link or
            // any other intent. Web kinds fetch an icon on a background thread before saving; the
            // rest use the target app's icon at once. Each kind is then saved to FileHandler,
            // added to App.items and followed by startTask(true).
            if (intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
                Toast.makeText(Main.this, "Shortcut intent", Toast.LENGTH_SHORT).show();

                // String concatenation turns a missing name into the text null rather than a null
                // title.
                final String mName = "" + intent.getExtras().getString("android.intent.extra.shortcut.NAME");
                final Intent launchintent = (Intent) intent.getExtras().get("android.intent.extra.shortcut.INTENT");
                final Parcelable iconParcel = (Parcelable) intent.getExtras().get("android.intent.extra.shortcut.ICON_RESOURCE");

                Log.d(TAG, "Received: " + mName);
                Log.d(TAG, "w intent: " + launchintent);
                Log.d(TAG, "and icon: " + iconParcel);

                // The extras dump is for logging only; a null intent or missing extras just print
                // a stack trace here.
                try {
                    Log.d(TAG, "And extras: " + launchintent.getExtras());
                    Log.d(TAG, "And data string: " + launchintent.getDataString());
                    for (String key : launchintent.getExtras().keySet()) {
                        Log.d(TAG, key + " : " + launchintent.getExtras().get(key).toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Without a launch intent or an action there is nothing to launch, so the request
                // is dropped.
                if (launchintent == null || launchintent.getAction() == null) {
                    Log.e(TAG, "We received an empty launchintent.. wtf?");
                    return;
                } else if (launchintent.getAction().equals("com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP")) {
                    Log.d(TAG, "Its a web app request! wohoo");
                    // The web app's URL comes from an extra of the launch intent and is used only
                    // to look up an icon; the original intent is kept as the shortcut's launch
                    // intent.
                    final String stringUri = launchintent.getExtras().get("org.chromium.chrome.browser.webapp_url").toString();

                    final ShortcutInfo shortcut = new ShortcutInfo();
                    shortcut.title = "" + mName;
                    shortcut.launchIntent = launchintent;

                    AsyncTask<String, String, Uri> task = new AsyncTask<String, String, Uri>() {

                        @Override
                        protected Uri doInBackground(String... uri) {
                            OkClient okClient = new OkClient();
                            Uri bestIcon = okClient.getBestIcon(uri[0]);
                            Log.d(TAG, bestIcon + "");
                            return bestIcon;
                        }

                        @Override
                        protected void onPostExecute(Uri bestIcon) {
                            shortcut.setIconPath(bestIcon);
                            FileHandler.addShortcut(shortcut);
                            Log.i(TAG, "Sending Intent to TaskFragment " + intent.getAction());
                            App.items.add(shortcut);
                            App.get().getTaskFragment().startTask(true);
                        }
                    };
                    task.execute(stringUri + "");
                } else if (launchintent.getData() != null && (launchintent.getDataString().startsWith("http") || launchintent.getDataString().startsWith("www"))) {
                    // A link shortcut is stored as a fresh ACTION_VIEW intent with the same data,
                    // so it opens with whatever app handles the link; the link also feeds the icon
                    // lookup.
                    Log.d(TAG, "Is a web link!, disregard browser default");

                    final ShortcutInfo shortcut = new ShortcutInfo();
                    shortcut.title = "" + mName;

                    Intent shortcutintent = new Intent(Intent.ACTION_VIEW);
                    shortcutintent.setData(Uri.parse(launchintent.getData().toString()));
                    shortcut.launchIntent = shortcutintent;


                    AsyncTask<String, String, Uri> task = new AsyncTask<String, String, Uri>() {

                        @Override
                        protected Uri doInBackground(String... uri) {
                            OkClient okClient = new OkClient();
                            Uri bestIcon = okClient.getBestIcon(uri[0]);
                            Log.d(TAG, bestIcon + "");
                            return bestIcon;
                        }

                        @Override
                        protected void onPostExecute(Uri bestIcon) {
                            shortcut.setIconPath(bestIcon);
                            FileHandler.addShortcut(shortcut);
                            Log.i(TAG, "Sending Intent to Taskfragment " + intent.getAction());
                            App.items.add(shortcut);
                            App.get().getTaskFragment().startTask(true);
                        }
                    };
                    task.execute(launchintent.getData().toString() + "");
                } else {
                    // Any other intent keeps its own launch intent. Its icon is the target app's
                    // icon, saved to a file. An icon that is not a BitmapDrawable, or an intent
                    // with no component, throws here, and the shortcut is saved without an icon
                    // path.
                    Log.d(TAG, "Is a shortcut!");
                    final ShortcutInfo shortcut = new ShortcutInfo();
                    shortcut.title = "" + mName;
                    shortcut.launchIntent = launchintent;

                    try {
                        BitmapDrawable temp = (BitmapDrawable) context.getPackageManager().getApplicationIcon(launchintent.getComponent().getPackageName());

                        Uri ficonpath = Uri.fromFile(FileHandler.saveBitmapToFile(launchintent.getComponent().getPackageName(), temp.getBitmap()));
                        shortcut.setIconPath(ficonpath);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileHandler.addShortcut(shortcut);
                    App.items.add(shortcut);
                    App.get().getTaskFragment().startTask(true);
                }
            }


            // Final dispatch: an explicit refresh rebuilds the pager, a wallpaper change
            // re-extracts colours, a finished update reloads grids and recolours the current
            // widget page, and anything else reloads grids.
            if (intent.getAction().equals(REFRESHMAINPAGER)) {
                refreshMainPager();
            } else if (intent.getAction().equals(Intent.ACTION_WALLPAPER_CHANGED)) {
                // The flag is set before updating so updateWallpaper starts a new extraction.
                wallpaperHasChanged = true;
                try {
                    updateWallpaper();
                } catch (Exception e) {
                    e.printStackTrace();
                    wallpaperHasChanged = true;
                }
            } else if (intent.getAction().equals(FINISHED_UPDATE)) {
                // After a reload, the current page's widget fragment refreshes its colours; a
                // missing fragment or any failure is ignored.
                if (mTaskFragment != null) {
                    mTaskFragment.loadSortAndUpdateGrids();
                }
                try {
                    BaseWidgetFragment fragment = mSectionsPagerAdapter.getCurrentWidgetFragment(mViewPager.getCurrentItem());
                    if (fragment != null) {
                        fragment.updateColors();
                    }
                } catch (Exception e) {
                }
            } else {
                if (mTaskFragment != null) {
                    mTaskFragment.loadSortAndUpdateGrids();
                }
            }
        }
    };

    @Override
    public void onPreExecute() {
    }

    /**
     * Each progress report refreshes every section from the current items.
     */
    @Override
    public void onProgressUpdate(ArrayList<LaunchItem> progress) {
        Log.d(TAG, "TaskCallback onProgressUpdate" + progress.size());

        if (mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.updateLaunchItems();
        }
    }

    @Override
    public void onPostExecute() {
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Clicks an item with 1 as the argument and marks the list for re-sorting. The filter is
     * cleared half a second later, after the launch has started.
     */
    public void clickItem(LaunchItem item) {
        item.onClick(this, 1);
        App.items.setNeedToSort();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                keyboard.clearFilter();
            }
        }, 500);
    }


    /**
     * Dialpad launch path: the typed text goes along with the launch, and the filter clears after
     * half a second as in clickItem.
     */
    private void launchItem(LaunchItem item, String number) {
        item.onLaunch(this, 1, number);
        App.items.setNeedToSort();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                keyboard.clearFilter();
            }
        }, 500);
    }

    /**
     * Long variants pass 0 and leave the filter alone.
     */
    private void launchItemLong(LaunchItem item) {
        item.onLongLaunch(this, 0);
    }

    public void clickItemLong(LaunchItem item) {
        item.onLongClick(this, 0);
    }


    private TaskFragment mTaskFragment;
    private AlertDialog defaultHomeDialog = null;

    public DialPad getDialpad() {
        return keyboard;
    }

    /**
     * Both are created together in setupWidget, on first use through getAppWidgetHost.
     */
    private android.appwidget.AppWidgetManager appWidgetManager;
    private LauncherAppWidgetHost appWidgetHost;

    /**
     * Uses the application context so the host and manager do not hold this activity; the manager
     * is only set here, so getAppWidgetManager returns null until getAppWidgetHost has run once,
     * which onStart ensures.
     */
    private void setupWidget() {
        appWidgetManager = android.appwidget.AppWidgetManager.getInstance(this.getApplicationContext());
        appWidgetHost = new LauncherAppWidgetHost(this.getApplicationContext(), APPWIDGET_HOST_ID);
    }

    /**
     * Widget views only receive updates while the host listens; onStart starts it, and onDestroy
     * and createWidget also touch it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        Analytics.log(Log.INFO, getClass().getSimpleName(), "onStart");

        getAppWidgetHost().startListening();
    }

    /**
     * A stop while an indicator is showing hides it before the activity goes to the background.
     */
    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        Analytics.log(Log.INFO, getClass().getSimpleName(), "onStop");

        if (swipeRefreshLayout != null) swipeRefreshLayout.hideRefreshing();
        super.onStop();
    }

    public android.appwidget.AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    public LauncherAppWidgetHost getAppWidgetHost() {
        if (appWidgetHost == null) {
            setupWidget();
        }
        return appWidgetHost;
    }

    /**
     * Waits 100 ms so a long press that turns into a drag does not also open the dialog; if
     * dragCallback was set meanwhile, nothing opens.
     */
    public void selectWidget() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dragIsDragging()) {
                    Log.i(TAG, "selectWidget, not dragging, launching dialog");
                    showLongpressDialog();
                } else {
                    Log.i(TAG, "selectWidget, but we are dragging");
                }
            }
        }, 100);
    }

    /**
     * Only one of each dialog is kept; a new one dismisses the old one, and onPause dismisses
     * both.
     */
    private Dialog widgetDialog;
    private Dialog longpressDialog;
    private PopupMenu dialogMorePopup;

    /**
     * Builds the widget picker. Installed providers are grouped by package into Pac entries, and
     * two built-in entries are added for the search bar and the shortcut bar. A package with one
     * entry adds its widget at once; otherwise a second list shows that package's widgets. Both
     * dialogs sit at the bottom of the screen.
     */
    private void showWidgetDialog() {

        if (widgetDialog != null && widgetDialog.isShowing()) {
            widgetDialog.dismiss();
        }


        // getAppWidgetHost is called for its setup side effect only.
        AppWidgetManager appWidgetManager = getAppWidgetManager();
        getAppWidgetHost();
        List<AppWidgetProviderInfo> infos = appWidgetManager.getInstalledProviders();


        final HashMap<String, ArrayList<Pac>> hashMap = new HashMap<>();
        for (AppWidgetProviderInfo info : infos) {
            Pac pac = ThemeTools.getPacForPackagename(App.get().getPackageManager(), info.provider.getPackageName());
            // Providers whose package yields no Pac are logged and left out of the picker.
            if (pac == null) {
                Log.wtf(TAG, "Error for .. " + info.provider.getPackageName() + " " + info.provider.getShortClassName());
                continue;
            }
            // classname is reused to hold the widget's label, and widgetprovider keeps the
            // provider info that addWidgetPac needs.
            pac.classname = info.label;
            pac.widgetprovider = info;
            if (hashMap.containsKey(pac.packageName)) {
                hashMap.get(pac.packageName).add(pac);
            } else {
                ArrayList<Pac> temp = new ArrayList<>();
                temp.add(pac);
                hashMap.put(pac.packageName, temp);
            }
        }


        //add search
        ArrayList<Pac> search = new ArrayList<>();
        // Built-in entries use fixed package keys that addWidgetPac recognises; a real provider
        // under the same key would be replaced by put.
        Pac searchPac = new Pac();
        searchPac.packageName = "se.dw.rocketlauncher.search";
        searchPac.icon = getResources().getDrawable(R.drawable.search_ic_arrow_back_color_24dp);
        searchPac.label = getString(R.string.set_gesture_swipedown_action_google_search);
        searchPac.classname = getString(R.string.set_gesture_swipedown_action_google_search);
        search.add(searchPac);

        hashMap.put(searchPac.packageName, search);

        //add shortcutbar
        ArrayList<Pac> shortcuts = new ArrayList<>();
        Pac shortcutsPac = new Pac();
        shortcutsPac.packageName = "se.dw.rocketlauncher.bars";
        shortcutsPac.icon = getResources().getDrawable(R.drawable.ic_launcher);
        shortcutsPac.label = getString(R.string.menu_add_shortcutbar);
        shortcutsPac.classname = getString(R.string.menu_add_shortcutbar);
        shortcuts.add(shortcutsPac);
        hashMap.put(shortcutsPac.packageName, shortcuts);

        final WidgetAdapters.WidgetDialogAdapter adapter = new WidgetAdapters.WidgetDialogAdapter(this, hashMap);


        widgetDialog = new AlertDialog.Builder(this, Settings.getDialogTheme())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first dialog is closed before acting, so widgetDialog is either null
                        // or the second-level list.
                        final ArrayList<Pac> folder = adapter.getArray(which);
                        widgetDialog.dismiss();
                        widgetDialog = null;

                        if (folder.size() == 1) {
                            Pac pacSelected = folder.get(0);
                            addWidgetPac(pacSelected);
                        } else {


                            final WidgetAdapters.WidgetDialogTwoAdapter adapter2 = new WidgetAdapters.WidgetDialogTwoAdapter(Main.this, folder);
                            widgetDialog = new AlertDialog.Builder(Main.this, Settings.getDialogTheme())
                                    .setTitle(folder.get(0).label)
                                    .setAdapter(adapter2, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which2) {
                                            Pac pacSelected = adapter2.getItem(which2);
                                            addWidgetPac(pacSelected);
                                        }

                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                            Window window2 = widgetDialog.getWindow();
                            WindowManager.LayoutParams layoutParams2 = window2.getAttributes();
                            layoutParams2.gravity = Gravity.BOTTOM;
                            window2.setAttributes(layoutParams2);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        Window window = widgetDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }


    /**
     * Built-in bars get a new container info and view set up with its identifier, attached to the
     * current page's widget fragment and persisted only if attach returns an ItemInfo. Real
     * providers go through the fragment's addProvider with this host and manager. A null pac does
     * nothing.
     */
    private void addWidgetPac(Pac pac) {
        if (pac == null) {
            Log.i(TAG, "Not much to do here, pac is null");
            return;
        }
        if (pac.packageName.equals("se.dw.rocketlauncher.bars")) {
            final ShortcutBarContainerInfo shortcutBarInfo = new ShortcutBarContainerInfo();
            if (shortcutBarInfo.getHostView() == null) {
                ShortcutBarContainerView hostView = new ShortcutBarContainerView(Main.this);
                hostView.setup(shortcutBarInfo.identifier);
                shortcutBarInfo.setHostView(hostView);
            }
            BaseWidgetFragment fragment = mSectionsPagerAdapter.getCurrentWidgetFragment(mViewPager.getCurrentItem());
            final ItemInfo itemInfo = fragment.attachWidget(shortcutBarInfo);
            if (itemInfo != null) {
                WidgetPersistance.addDesktopAppWidget(fragment.screen, itemInfo);
            }
        } else if (pac.packageName.equals("se.dw.rocketlauncher.search")) {
            final SearchContainerInfo searchContainerInfo = new SearchContainerInfo();
            if (searchContainerInfo.getHostView() == null) {
                SearchContainerView hostView = new SearchContainerView(Main.this);
                hostView.setup(searchContainerInfo.identifier);
                searchContainerInfo.setHostView(hostView);
            }
            BaseWidgetFragment fragment = mSectionsPagerAdapter.getCurrentWidgetFragment(mViewPager.getCurrentItem());
            final ItemInfo itemInfo = fragment.attachWidget(searchContainerInfo);
            if (itemInfo != null) {
                WidgetPersistance.addDesktopAppWidget(fragment.screen, itemInfo);
            }
        } else {
            BaseWidgetFragment fragment = mSectionsPagerAdapter.getCurrentWidgetFragment(mViewPager.getCurrentItem());
            fragment.addProvider(Main.this, getAppWidgetHost(), getAppWidgetManager(), pac.widgetprovider);
        }
    }

    /**
     * Only opens on the home page. The pager zooms out and gets a light tint behind the dialog,
     * which offers settings, store, launcher preferences, wallpaper, widgets and a desktop lock.
     */
    private void showLongpressDialog() {

        if (mViewPager != null && mViewPager.getCurrentItem() != mSectionsPagerAdapter.getHomePage()) {
            return;
        }

        if (longpressDialog != null && longpressDialog.isShowing()) {
            longpressDialog.dismiss();
        }

        // Zoom is 0.6 around a pivot 140 dp from the top, or 0.5 around 300 dp when the top bar is
        // hidden.
        float scale = .6f;
        int value = Utilities.dpToPx(140);
        if (Settings.isNavHidden()) {
            scale = .5f;
            value = Utilities.dpToPx(300);
        }


        mViewPager.setPivotX(mViewPager.getWidth() / 2);
        mViewPager.setPivotY(value);

        mViewPager.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        mViewPager.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(20 * Settings.getAnimationFactor())
                .start();
        Utilities.animateViewBackgroundColor(mViewPager, Color.parseColor("#44FFFFFF"), 100 * Settings.getAnimationFactor());

        longpressDialog = new Dialog(this, R.style.TranslucentDialogTheme);
        longpressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        longpressDialog.setContentView(R.layout.longpressdialog);
        longpressDialog.setCancelable(true);
        // Dismiss snaps the pager back at once; cancel animates it back instead. Buttons that
        // leave the launcher reset the zoom before dismissing, while wallpaper, widgets and close
        // use cancel.
        longpressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mViewPager.setScaleX(1);
                mViewPager.setScaleY(1);
                mViewPager.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }
        });
        longpressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mViewPager.animate()
                        .scaleX(1)
                        .scaleY(1)
                        .setDuration(20 * Settings.getAnimationFactor())
                        .start();
                Utilities.animateViewBackgroundColor(mViewPager, Color.parseColor("#00FFFFFF"), 200 * Settings.getAnimationFactor());
            }
        });


        final View btn_settings_device = longpressDialog.findViewById(R.id.btn_settings_device);
        final View btn_settings_store = longpressDialog.findViewById(R.id.btn_settings_store);
        final View btn_settings = longpressDialog.findViewById(R.id.btn_settings);
        final View btn_wallpapers = longpressDialog.findViewById(R.id.btn_wallpapers);
        final View btn_widgets = longpressDialog.findViewById(R.id.btn_widgets);
        final View btn_close = longpressDialog.findViewById(R.id.close);

        btn_settings_device.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setScaleX(1);
                mViewPager.setScaleY(1);
                mViewPager.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);

                longpressDialog.dismiss();
            }
        });

        btn_settings_store.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setScaleX(1);
                mViewPager.setScaleY(1);
                mViewPager.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                startAndroidMarket();

                longpressDialog.dismiss();
            }
        });

        btn_settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setScaleX(1);
                mViewPager.setScaleY(1);
                mViewPager.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                startPreferences();

                longpressDialog.dismiss();
            }
        });

        btn_wallpapers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
                startActivity(Intent.createChooser(wallpaperIntent, getString(R.string.menu_wallpaper)));

                longpressDialog.cancel();
            }
        });

        // A locked desktop blocks the widget picker with a toast; half alpha on the button shows
        // that state.
        btn_widgets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Settings.getLockDesktop()) {
                    Utilities.showToast(v.getContext(), R.string.error_desktop_is_locked);
                    return;
                }

                longpressDialog.cancel();
                showWidgetDialog();
            }
        });

        // The checkbox writes the same lock setting as the overflow menu and updates the widget
        // button's alpha immediately.
        final CheckBox lockDesktopCheckbox = (CheckBox) longpressDialog.findViewById(R.id.lock_desktop);
        lockDesktopCheckbox.setChecked(Settings.getLockDesktop());
        lockDesktopCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setLockDesktop(isChecked);
                if (isChecked) {
                    longpressDialog.findViewById(R.id.btn_widgets).setAlpha(.5f);
                } else {
                    longpressDialog.findViewById(R.id.btn_widgets).setAlpha(1f);
                }
            }
        });

        if (Settings.getLockDesktop()) {
            longpressDialog.findViewById(R.id.btn_widgets).setAlpha(.5f);
        } else {
            longpressDialog.findViewById(R.id.btn_widgets).setAlpha(1f);
        }

        btn_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                longpressDialog.cancel();
            }
        });

        longpressDialog.show();
    }

    /**
     * Puts empty custom-info and custom-extras lists on a widget pick intent, so the picker adds
     * no entries of its own.
     */
    public void addEmptyData(Intent pickIntent) {
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
        ArrayList<Parcelable> customExtras = new ArrayList<Parcelable>();
        pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
    }

    public void addAppShortcutToDesktopFolder() {

    }

    public void addWebShortcutToDesktopFolder() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    /**
     * Widget results go to configure or create; a created contact triggers an item update. A
     * cancelled result that still carries a widget id frees that id so it is not left allocated;
     * -1 means no id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Main", "onActivityResult(int requestCode=" + requestCode + ", int resultCode=" + resultCode + ", Intent data=" + data + ")");
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK_APPWIDGET) {
                // get id for the widget and then run the config activity if it
                // needs to be configged
                configureWidget(data);
            } else if (requestCode == REQUEST_CREATE_APPWIDGET) {
                // send the intent to create the new widget
                createWidget(data);
            } else if (requestCode == REQUEST_BIND_APPWIDGET) {
                createWidget(data);
            } else if (requestCode == REQUEST_CREATE_CONTACT) {
                App.requestServiceUpdateItems();
            }
        } else if (resultCode == RESULT_CANCELED && data != null) {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                getAppWidgetHost().deleteAppWidgetId(appWidgetId);
            }
        }
    }

    /**
     * Providers with a configure activity get it started with the widget id, and its result
     * returns as REQUEST_CREATE_APPWIDGET; others are created right away.
     */
    private void configureWidget(android.content.Intent intent) {
        Log.i("MainActivity", "ConfigureWIdget");
        int appWidgetId = intent.getExtras().getInt(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        android.appwidget.AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(appWidgetId);

        if (appWidgetInfo.configure != null) {
            android.content.Intent cfgIntent = new android.content.Intent(
                    android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            cfgIntent.setComponent(appWidgetInfo.configure);
            cfgIntent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            this.startActivityForResult(cfgIntent, REQUEST_CREATE_APPWIDGET);
        } else {
            createWidget(intent);
        }
    }

    /**
     * Wraps the widget id in LauncherAppWidgetInfo with a host view from this host, attaches it to
     * the current page's widget fragment, and persists it only when attach returns an ItemInfo. A
     * null intent, or a page with no widget fragment, stops early.
     */
    private void createWidget(android.content.Intent intent) {
        Log.i("MainActivity", "CreateWidget");
        if (intent == null) return;
        final Bundle extras = intent.getExtras();
        int appWidgetId = extras.getInt(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,
                -1);

        android.appwidget.AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(appWidgetId);

        LauncherAppWidgetInfo info = new LauncherAppWidgetInfo(appWidgetId);

        info.setHostView(getAppWidgetHost().createView(this.getApplicationContext(), appWidgetId,
                appWidgetInfo));
        info.getHostView().setAppWidget(appWidgetId, appWidgetInfo);


        BaseWidgetFragment fragment = mSectionsPagerAdapter.getCurrentWidgetFragment(mViewPager.getCurrentItem());

        if (fragment == null) {
            return;
        }

        ItemInfo itemInfo = fragment.attachWidget(info);

        if (itemInfo != null)
            WidgetPersistance.addDesktopAppWidget(fragment.screen, itemInfo);

        // Listening is started again so the new view receives updates at once.
        getAppWidgetHost().startListening();
    }

    /**
     * Non-null while an extraction runs and for 2.5 seconds after it, so calls in that window only
     * reapply colours.
     */
    private UpdateWallpaperPalette updateWallpaperPalette = null;
    /**
     * Starts true and is set again on wallpaper change and in refreshMainPager.
     */
    private boolean wallpaperHasChanged = true;

    /**
     * With neither wallpaper colours nor a custom colour, the current colours are just applied.
     * Otherwise a new extraction starts only with no task pending, the wallpaper marked changed
     * and storage permission held. Every other case reapplies colours, and a missing permission is
     * requested when wallpaper colours are on.
     */
    private void updateWallpaper() {

        if (!Settings.getThemeGetWallpaperColors() && !Settings.getThemeCustomColor()) {
            setColors();
            return;
        }

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (updateWallpaperPalette == null && wallpaperHasChanged && hasPermission) {
            Log.i(TAG, "UpdateWallpaperTask Launching");
            updateWallpaperPalette = new UpdateWallpaperPalette();
            updateWallpaperPalette.execute();
        } else {
            setColors();

            if (!hasPermission) {
                Log.e(TAG, "Permission error, cant update wallpaper colors");
                if (Settings.getThemeGetWallpaperColors())
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE);
            }
        }
    }

    /**
     * Applies the primary colour to the top bar pieces, sections, history, dialpad digits and
     * dialpad background.
     */
    private void setColors() {
        int colorToUse = App.get().getColorPrimary();

        // Fade time is 200 ms per factor step, so factor 5 gives 1000 ms. It drops to 0 when
        // animations are off, the colour is not fully opaque, or the tab background already has
        // this colour or a default primary colour. A tab background that is not a ColorDrawable
        // lands in the catch, which also sets 0.
        int time = 200 * Settings.getAnimationFactor();
        try {
            if (Settings.getAnimationFactor() == 0 || Color.alpha(colorToUse) != 255 || ((ColorDrawable) mSlidingTabLayout.getBackground()).getColor() == colorToUse ||
                    ((ColorDrawable) mSlidingTabLayout.getBackground()).getColor() == getResources().getColor(R.color.colorPrimary) ||
                    ((ColorDrawable) mSlidingTabLayout.getBackground()).getColor() == getResources().getColor(R.color.colorPrimaryDark)) {
                time = 0;
            }
        } catch (Exception e) {
            time = 0;
        }

        View[] animatedBackgroundViews = new View[]{mSlidingTabLayout, findViewById(R.id.statuspadding), findViewById(R.id.more)};
        for (View v : animatedBackgroundViews) {
            Utilities.animateViewBackgroundColor(v, colorToUse, time);
        }

        getToolbar().setBackgroundColor(colorToUse);
        mSectionsPagerAdapter.updateColors();
        populateHistoryList();
        keyboard.colorDigits();
        // The dialpad pager background follows the dark-theme setting rather than the primary
        // colour.
        if (Settings.getThemeDark()) {
            findViewById(R.id.dialpadpager).setBackgroundColor(Color.parseColor("#222222"));
        } else {
            findViewById(R.id.dialpadpager).setBackgroundColor(Color.parseColor("#fcfcfc"));
        }
    }

    /**
     * Extracts theme colours from the wallpaper off the UI thread and stores them in shared
     * preferences, where the colour getters used by setColors read them. onPostExecute runs even
     * after a failure, so colours are always reapplied.
     */
    private class UpdateWallpaperPalette extends AsyncTask<String, String, Palette> {

        Bitmap wallpaperBitmap;

        protected void onPostExecute(Palette result) {
            setColors();
            // Clearing the guard is delayed 2.5 seconds, which throttles back-to-back extractions.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateWallpaperPalette = null;
                }
            }, 2500);
        }

        @Override
        protected Palette doInBackground(String... arg0) {

            try {

                Drawable wallpaperDrawable = WallpaperManager.getInstance(Main.this).getDrawable();

                // A wallpaper drawable that is not a BitmapDrawable throws here, and the catch
                // resets the colours to the default primary.
                wallpaperBitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                Palette p = Palette.generate(wallpaperBitmap);

                int defaultColor = getResources().getColor(R.color.colorPrimary);

                // Each swatch falls back to the default primary when the palette lacks it; the
                // visible-on-background colour falls back to green.
                App.get().getSharedPreferences().edit()
                        .putInt("theme_primarycolor", p.getVibrantColor(defaultColor)).commit();
                App.get().getSharedPreferences().edit().putInt("theme_primarycolordark", p.getDarkVibrantColor(defaultColor)).apply();
                App.get().getSharedPreferences().edit().putInt("theme_primarycolorlight", p.getLightVibrantColor(defaultColor)).apply();

                App.get().getSharedPreferences().edit().putInt("theme_secondarycolor", p.getMutedColor(defaultColor)).apply();
                App.get().getSharedPreferences().edit().putInt("theme_secondarycolordark", p.getDarkMutedColor(defaultColor)).apply();
                App.get().getSharedPreferences().edit().putInt("theme_secondarycolorlight", p.getLightMutedColor(defaultColor)).apply();

                App.get().getSharedPreferences().edit().putInt("theme_visibleonbackground", p.getLightVibrantColor(Color.GREEN)).apply();

                // A vibrant colour equal to the default is treated as no vibrant swatch; with
                // wallpaper colours on, the average wallpaper colour replaces it.
                if (Settings.getThemeGetWallpaperColors() && wallpaperBitmap != null && p.getVibrantColor(defaultColor) == defaultColor) {

                    Log.e(TAG, "UpdateWallpaperTask Failed to collect color information, color was reset to default");
                    Log.e(TAG, "UpdateWallpaperTask Failed to collect color information, executing fallback");
                    // fall back to the average color of the wallpaper
                    Bitmap b1x1hWallpaper = Bitmap.createScaledBitmap(wallpaperBitmap, 1, 1, true);
                    // Filtering the wallpaper down to one pixel blends every pixel, so that single
                    // pixel is the average colour; the dark variant is derived from it.
                    int pixel = b1x1hWallpaper.getPixel(0, 0);
                    App.get().getSharedPreferences().edit().putInt("theme_primarycolor", pixel).commit();
                    App.get().getSharedPreferences().edit().putInt("theme_primarycolordark", Utilities.darkenColor(pixel)).commit();
                } else {
                    Log.i(TAG, "UpdateWallpaperTask found palette");
                }

                return p;

            } catch (Exception e) {
                // On failure the primary colour and its darkened variant go back to the default,
                // and null is returned.
                e.printStackTrace();
                Log.e(TAG, "UpdateWallpaperTask " + e.toString() + " reseting to default blue");
                int defaultColor = getResources().getColor(R.color.colorPrimary);

                App.get().getSharedPreferences().edit().putInt("theme_primarycolor", defaultColor).commit();
                App.get().getSharedPreferences().edit().putInt("theme_primarycolordark", Utilities.darkenColor(defaultColor)).commit();
            }
            return null;
        }
    }

    public BaseWidgetFragment getWidgetScreen(int screen) {
        return mSectionsPagerAdapter.getWidgetFragment(screen);
    }


    private void dragInit() {

    }

    /**
     * Non-null exactly while a drag is in progress, which is how dragIsDragging answers;
     * ACTION_DRAG_ENDED clears it.
     */
    private DragCallback dragCallback;

    /**
     * Ends the drag UI: notifies the callback without clearing it, hides the four edge targets,
     * tells the sections, and 250 ms later hides the top targets and brings back the tabs and more
     * button. It runs from onPause, back, the drag watchdog, drag errors and drag end, so it must
     * stay safe to repeat.
     */
    private void dragDroppedItem() {
        if (dragCallback != null) dragCallback.onDragEnd(App.draggedView);
        findViewById(R.id.droptarget_right).setVisibility(View.GONE);
        findViewById(R.id.droptarget_left).setVisibility(View.GONE);
        findViewById(R.id.droptarget_top).setVisibility(View.GONE);
        findViewById(R.id.droptarget_bot).setVisibility(View.GONE);
        mSectionsPagerAdapter.dragDroppedItem();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.droptarget_container_top).setVisibility(View.GONE);
                findViewById(R.id.droptarget_container_top_two).setVisibility(View.GONE);

                mSlidingTabLayout.setVisibility(View.VISIBLE);
                more.setVisibility(View.VISIBLE);
            }
        }, 250);
    }

    private void dragScrollHomeDown() {
        if (mSectionsPagerAdapter.getHomeFragment().canWidgetGoDown()) {
            mSectionsPagerAdapter.getHomeFragment().scrollWidgetDown();
        }
    }

    private void dragScrollHomeUp() {
        if (mSectionsPagerAdapter.getHomeFragment().canWidgetGoUp()) {
            mSectionsPagerAdapter.getHomeFragment().scrollWidgetUp();
        }
    }

    /**
     * Entering a side target jumps to the home page and recomputes targets for it, so top and
     * bottom scroll targets replace the side ones.
     */
    private void dragToHome() {
        int homepage = mSectionsPagerAdapter.getHomePage();
        mViewPager.setCurrentItem(homepage, true);
        dragSetVisibilityOfDroptargets();
        if (isKeyboardVisible()) {
            hideKeyboard();
        }
    }

    private Timer dragTimer = null;

    /**
     * Watchdog: every drag event restarts a 1.5-second timer, and if no event arrives in that time
     * the drag UI is cleaned up on the UI thread.
     */
    private void resetDragTimer() {
        if (dragTimer != null) {
            dragTimer.cancel();
            dragTimer = null;
        }
        dragTimer = new Timer();
        dragTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dragDroppedItem();
                    }
                });
            }
        }, 1500);
    }

    /**
     * Starts a drag. The dialpad closes, the dragged view, its info and a drawable snapshot go
     * into App statics for the listeners, targets appear and sections are told. The platform drag
     * begins 150 ms later, after the targets have been shown.
     */
    public void dragCreateAllDroptargets(ItemInfo draggedViewInfo, View draggedView, DragCallback dragCallback) {
        if (isKeyboardVisible()) hideKeyboard();
        App.draggedViewInfo = draggedViewInfo;
        App.draggedView = draggedView;
        this.dragCallback = dragCallback;
        App.draggedBitmap = Utilities.viewToDrawable(draggedView);
        dragSetVisibilityOfDroptargets();
        mSectionsPagerAdapter.dragPickedUpItem();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startDrag();
            }
        }, 150);
    }

    /**
     * A missing dragged view, or a failure starting the platform drag, cleans up right away. The
     * dragged view itself is passed as local state with no flags, and the watchdog starts with the
     * drag.
     */
    private void startDrag() {
        if (App.draggedView == null) {
            Log.wtf(TAG, "dragerror");
            dragDroppedItem();
            return;
        }
        try {
            ClipData dragData = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(App.draggedView);
            App.draggedView.startDrag(dragData, shadowBuilder, App.draggedView, 0);
            if (dragCallback != null) dragCallback.onDragStart(App.draggedView);
            resetDragTimer();
        } catch (Exception e) {
            Log.wtf(TAG, "dragerror");
            e.printStackTrace();
            dragDroppedItem();
        }
    }

    public boolean dragIsDragging() {
        return dragCallback != null;
    }

    /**
     * Shows the targets that make sense for the current page and item. The tabs and more button
     * give way to a top bar in the primary colour. Shortcuts get info everywhere and delete only
     * on the home page; other items get delete only. A page left of home shows the right target, a
     * page right of home the left one, and home itself shows top and bottom scroll targets.
     */
    private void dragSetVisibilityOfDroptargets() {

        int colorPrimary = App.get().getColorPrimary();

        // With the top bar hidden, a second copy of the top targets is shown; the _two views
        // mirror the first set throughout.
        if (Settings.isNavHidden()) {
            findViewById(R.id.droptarget_container_top_two).setVisibility(View.VISIBLE);
        }

        int alpha = Color.alpha(colorPrimary);

        mSlidingTabLayout.setVisibility(View.INVISIBLE);
        more.setVisibility(View.INVISIBLE);

        colorPrimary = Color.argb(alpha, Color.red(colorPrimary), Color.green(colorPrimary), Color.blue(colorPrimary));

        findViewById(R.id.droptarget_container_top).setBackgroundColor(colorPrimary);

        findViewById(R.id.droptarget_container_top).setVisibility(View.VISIBLE);
        if (App.draggedViewInfo instanceof ShortcutContainerInfo) {

            if (mViewPager.getCurrentItem() == mSectionsPagerAdapter.getHomePage()) {
                findViewById(R.id.drop_target_delete).setVisibility(View.VISIBLE);
                findViewById(R.id.drop_target_delete).setOnDragListener(getDragListener());
                findViewById(R.id.drop_target_delete_two).setVisibility(View.VISIBLE);
                findViewById(R.id.drop_target_delete_two).setOnDragListener(getDragListener());
            } else {
                findViewById(R.id.drop_target_delete).setVisibility(View.GONE);
                findViewById(R.id.drop_target_delete_two).setVisibility(View.GONE);
            }

            findViewById(R.id.drop_target_info).setVisibility(View.VISIBLE);
            findViewById(R.id.drop_target_info).setOnDragListener(getDragListener());
            findViewById(R.id.drop_target_info_two).setVisibility(View.VISIBLE);
            findViewById(R.id.drop_target_info_two).setOnDragListener(getDragListener());
        } else {
            findViewById(R.id.drop_target_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.drop_target_delete).setOnDragListener(getDragListener());
            findViewById(R.id.drop_target_info).setVisibility(View.GONE);
            findViewById(R.id.drop_target_delete_two).setVisibility(View.VISIBLE);
            findViewById(R.id.drop_target_delete_two).setOnDragListener(getDragListener());
            findViewById(R.id.drop_target_info_two).setVisibility(View.GONE);

        }

        int homepage = mSectionsPagerAdapter.getHomePage();
        int currentPage = mViewPager.getCurrentItem();
        if (currentPage < homepage) {
            findViewById(R.id.droptarget_right).setVisibility(View.VISIBLE);
            findViewById(R.id.droptarget_right).setOnDragListener(getDragListener());

            findViewById(R.id.droptarget_left).setVisibility(View.GONE);
            findViewById(R.id.droptarget_top).setVisibility(View.GONE);
            findViewById(R.id.droptarget_bot).setVisibility(View.GONE);
        } else if (currentPage > homepage) {
            findViewById(R.id.droptarget_left).setVisibility(View.VISIBLE);
            findViewById(R.id.droptarget_left).setOnDragListener(getDragListener());
            findViewById(R.id.droptarget_right).setVisibility(View.GONE);
            findViewById(R.id.droptarget_top).setVisibility(View.GONE);
            findViewById(R.id.droptarget_bot).setVisibility(View.GONE);
        } else {
            findViewById(R.id.droptarget_top).setVisibility(View.VISIBLE);
            findViewById(R.id.droptarget_bot).setVisibility(View.VISIBLE);
            findViewById(R.id.droptarget_top).setOnDragListener(getDragListener());
            findViewById(R.id.droptarget_bot).setOnDragListener(getDragListener());
            findViewById(R.id.droptarget_right).setVisibility(View.GONE);
            findViewById(R.id.droptarget_left).setVisibility(View.GONE);
        }
    }

    /**
     * Each target gets its own listener instance, so per-listener state such as numEntered is not
     * shared.
     */
    public View.OnDragListener getDragListener() {
        return new MyDragListener();
    }

    /**
     * Handles drag events for the drop targets, widget cells and the dragged view. Entering
     * previews or triggers a target, exiting clears the preview, dropping performs delete,
     * details, move, merge into a folder or add to a folder, and ending resets the shared drag
     * state.
     */
    public class MyDragListener implements View.OnDragListener {
        int numEntered = 0;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Any drag event on any target keeps the watchdog from ending the drag.
            resetDragTimer();
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    numEntered = 0;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    numEntered++;
                    // Events on the dragged view itself are skipped for previews; side targets
                    // switch pages and top and bottom targets scroll the home widgets on entry.
                    if (App.draggedView == null || !v.equals(App.draggedView)) {
                        if (v.getId() == R.id.droptarget_left || v.getId() == R.id.droptarget_right) {
                            dragToHome();
                        } else if (v.getId() == R.id.droptarget_bot) {
                            dragScrollHomeDown();
                        } else if (v.getId() == R.id.droptarget_top) {
                            dragScrollHomeUp();
                        } else if (v.getId() == R.id.drop_target_delete || v.getId() == R.id.drop_target_delete_two) {
                            // Both copies of the delete target are highlighted in a darker primary
                            // colour, or left transparent when the top bar is hidden.
                            int color = Utilities.darkenColor(App.get().getColorPrimary());
                            Log.i(TAG, "onDrag ACTION_DRAG_ENTERED Delete zone!");
                            if (Settings.isNavHidden()) {
                                color = Color.argb(0, 0, 0, 0);
                            }
                            findViewById(R.id.drop_target_delete).setBackgroundColor(color);
                            findViewById(R.id.drop_target_delete_two).setBackgroundColor(color);
                        } else if (v.getId() == R.id.drop_target_info || v.getId() == R.id.drop_target_info_two) {
                            int color = Utilities.darkenColor(App.get().getColorPrimary());
                            if (Settings.isNavHidden()) {
                                color = Color.argb(0, 0, 0, 0);
                            }
                            findViewById(R.id.drop_target_info).setBackgroundColor(color);
                            findViewById(R.id.drop_target_info_two).setBackgroundColor(color);
                        } else {
                            // A grid cell previews the dragged snapshot. A cell marked as self
                            // paints the sibling tagged self in its WidgetContainerLayout instead.
                            if (v instanceof DroptargetView) {
                                DroptargetView dropTarget = (DroptargetView) v;
                                if (!dropTarget.getSelf()) {
                                    v.setBackground(App.draggedBitmap);
                                } else {
                                    try {
                                        WidgetContainerLayout parent1 = (WidgetContainerLayout) dropTarget.getParent();
                                        View parent = parent1.findViewWithTag("self");
                                        parent.setBackground(App.draggedBitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:

                    if (App.draggedView == null || !v.equals(App.draggedView)) {
                        if (v.getId() == R.id.drop_target_delete || v.getId() == R.id.drop_target_delete_two) {
                            findViewById(R.id.drop_target_delete).setBackgroundResource(0);
                            findViewById(R.id.drop_target_delete_two).setBackgroundResource(0);
                        } else if (v.getId() == R.id.drop_target_info || v.getId() == R.id.drop_target_info_two) {
                            findViewById(R.id.drop_target_info).setBackgroundResource(0);
                            findViewById(R.id.drop_target_info_two).setBackgroundResource(0);
                        } else {
                            if (v instanceof DroptargetView) {
                                v.setBackgroundResource(0);
                                if (((DroptargetView) v).getSelf()) {
                                    try {
                                        WidgetContainerLayout parent1 = (WidgetContainerLayout) v.getParent();
                                        View parent = parent1.findViewWithTag("self");
                                        parent.setBackgroundResource(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            } else if (App.draggedViewInfo instanceof ShortcutContainerInfo && v instanceof ShortcutContainerView) {
                                v.setBackgroundResource(0);
                            }
                        }
                    }
                    break;
                // Drag end arrives at every listening view, so cleanup can run several times. The
                // callback's onDragEnd fires once, because the callback is cleared after the first
                // call, and the App drag fields are cleared each time.
                case DragEvent.ACTION_DRAG_ENDED:
                    dragDroppedItem();
                    if (dragCallback != null) {
                        dragCallback.onDragEnd(App.draggedView);
                        dragCallback = null;
                    }
                    if (App.draggedView == null || !v.equals(App.draggedView)) {
                        if (v.getId() == R.id.drop_target_delete || v.getId() == R.id.drop_target_delete_two) {
                            findViewById(R.id.drop_target_delete).setBackgroundResource(0);
                            findViewById(R.id.drop_target_delete_two).setBackgroundResource(0);
                        } else if (v.getId() == R.id.drop_target_info || v.getId() == R.id.drop_target_info_two) {
                            findViewById(R.id.drop_target_info).setBackgroundResource(0);
                            findViewById(R.id.drop_target_info_two).setBackgroundResource(0);

                        }
                    } else {
                        // On the dragged view itself, scale, background and its own drag listener
                        // are reset.
                        App.draggedView.setScaleX(1f);
                        App.draggedView.setScaleY(1f);
                        App.draggedView.setBackgroundResource(0);
                        App.draggedView.setOnDragListener(null);
                    }
                    App.draggedView = null;
                    App.draggedViewInfo = null;

                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DROP:
                    // Dropping on a delete or info target calls the callback. A grid cell moves
                    // the item to that cell and, after a successful move of anything other than a
                    // shortcut or folder, starts resize mode.
                    if (App.draggedView == null || !v.equals(App.draggedView)) {
                        if (v.getId() == R.id.drop_target_delete || v.getId() == R.id.drop_target_delete_two) {
                            if (dragCallback != null) dragCallback.onDelete(true);
                        } else if (v.getId() == R.id.drop_target_info || v.getId() == R.id.drop_target_info_two) {
                            if (dragCallback != null) dragCallback.onDetails();
                        } else {
                            if (v instanceof DroptargetView) {
                                DroptargetView dropTarget = (DroptargetView) v;
                                int col = dropTarget.X();
                                int row = dropTarget.Y();
                                int screen = dropTarget.screen();
                                v.setBackgroundResource(0);
                                if (dragCallback != null && dragCallback.onMove(screen, col, row)) {
                                    if (!(App.draggedViewInfo instanceof ShortcutContainerInfo) && !(App.draggedViewInfo instanceof FolderContainerInfo)) {
                                        dragStartResize(App.draggedViewInfo);
                                    }
                                }
                            } else if (App.draggedViewInfo != null && App.draggedViewInfo instanceof ShortcutContainerInfo && v instanceof ShortcutContainerView) {
                                // dropping a shortcut on another shortcut merges both into a folder
                                v.setBackgroundResource(0);
                                // The folder takes the target shortcut's cell and size, is not
                                // resizable, and holds the target item first and the dragged item
                                // second. The old record is swapped for the folder in
                                // WidgetPersistance only when the folder attaches.
                                ShortcutContainerView shortcutContainerView = (ShortcutContainerView) v;
                                LaunchItem launchItem = shortcutContainerView.getLaunchItem();
                                LaunchItem draggedItem = ((ShortcutContainerInfo) App.draggedViewInfo).getLaunchItem();

                                final FolderContainerInfo folderContaierInfo = new FolderContainerInfo();
                                final ItemInfo itemInfo = shortcutContainerView.getItemInfo();
                                folderContaierInfo.x = itemInfo.x;
                                folderContaierInfo.y = itemInfo.y;
                                folderContaierInfo.width = itemInfo.width;
                                folderContaierInfo.height = itemInfo.height;
                                folderContaierInfo.resizeable = false;
                                folderContaierInfo.resizeableHorizontal = false;
                                folderContaierInfo.setupHostView(Main.this);
                                folderContaierInfo.getHostView().addLaunchItem(launchItem);
                                folderContaierInfo.getHostView().addLaunchItem(draggedItem);
                                if (dragCallback != null) {
                                    dragCallback.onDelete(false);
                                    App.get().getWidgetFragment(itemInfo.screen).removeItemInfo(itemInfo);
                                    ItemInfo info = App.get().getWidgetFragment(itemInfo.screen).attachWidget(folderContaierInfo);
                                    if (info != null) {
                                        WidgetPersistance.removeDesktopAppWidget(itemInfo.screen, itemInfo);
                                        WidgetPersistance.addDesktopAppWidget(itemInfo.screen, info);
                                    }
                                }

                            } else if (App.draggedViewInfo != null && App.draggedViewInfo instanceof ShortcutContainerInfo && v instanceof FolderContainerView) {
                                // Adding to an existing folder removes the dragged shortcut and
                                // its stored record, then adds its item to the folder and redraws
                                // the folder.
                                if (dragCallback != null) {
                                    dragCallback.onDelete(false);
                                    WidgetPersistance.removeDesktopAppWidget(App.draggedViewInfo.screen, App.draggedViewInfo);
                                    FolderContainerView folderContainerView = ((FolderContainerView) v);
                                    LaunchItem launchItem = ((ShortcutContainerInfo) App.draggedViewInfo).getLaunchItem();
                                    folderContainerView.addLaunchItem(launchItem);
                                    folderContainerView.updateFolderView();
                                }
                            }
                        }
                    } else {
                        // dropped on itself: open the item's long-click options
                        if (App.draggedViewInfo instanceof ShortcutContainerInfo) {
                            // A drop back onto its own view shows the item's long-click options
                            // with 0 as the argument.
                            LaunchItem launchItem = ((ShortcutContainerInfo) App.draggedViewInfo).getLaunchItem();
                            if (launchItem != null) {
                                launchItem.onLongClick(Main.this, 0);
                            }
                        }
                        v.setBackgroundResource(0);
                    }
                    break;
                default:
                    Log.i(TAG, "onDrag default...?");
                    break;
            }
            return true;
        }
    }

    /**
     * Pager over two views that already exist in the activity layout: history log at 0 and dialpad
     * at 1. instantiateItem returns the existing view without adding it, so isViewFromObject can
     * compare by identity. With two pages and the default off-screen limit of one, neither page is
     * ever destroyed.
     */
    class DialpadPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View collection, int position) {
            int resId;
            switch (position) {
                case 0:
                    resId = R.id.historylog;
                    break;
                case 1:
                    resId = R.id.dialpad;
                    break;
                default:
                    resId = 0;
                    break;
            }
            return findViewById(resId);
        }

        /**
         * History focus is only forwarded when history lives in the dialpad and the fragment
         * exists.
         */
        public void setInFocus(int position) {
            if (Settings.getHistoryPosition() == 0 && historyFragment != null) {
                historyFragment.inFocus(position == 0);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Only a WidgetFragment can resize; on other pages stopping does nothing.
     */
    private void dragStopResize() {
        BaseWidgetFragment fragment = mSectionsPagerAdapter.getCurrentWidgetFragment(mViewPager.getCurrentItem());
        if (fragment instanceof WidgetFragment) {
            ((WidgetFragment) fragment).stopResize();
        }
    }

    /**
     * Resize starts on the fragment of the item's own screen, found through App, not necessarily
     * the page currently shown.
     */
    private void dragStartResize(ItemInfo itemInfo) {
        Log.d(TAG, "dragStartResize - R=" + itemInfo.resizeable + " RH=" + itemInfo.resizeableHorizontal);
        BaseWidgetFragment fragment = App.get().getWidgetFragment(itemInfo.screen);
        if (fragment instanceof WidgetFragment)
            ((WidgetFragment) fragment).startResize(itemInfo);
    }

}
