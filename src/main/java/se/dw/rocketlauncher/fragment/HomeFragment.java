/*
 * Hosts two panes in a ViewFlipper that is also the root view: child 0 holds a vertical widgets
 * fragment and child 1 a grid fragment, both added as child fragments in setup. scrollToGrid and
 * scrollToWidget switch the displayed child, with or without slide animations, move focus between
 * the panes and change the tab title. update and inFocus reach only the pane being shown, while
 * updateColors reaches both. Animation timing comes from settings and is reapplied on resume and
 * before each animated switch.
 */
package se.dw.rocketlauncher.fragment;

import android.animation.LayoutTransition;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.base.BaseFragment;
import se.dw.rocketlauncher.base.BaseWidgetFragment;
import se.dw.rocketlauncher.settings.Settings;

public class HomeFragment extends BaseFragment {

    private ViewGroup rootview;
    private String title = "Home";
    private FrameLayout flwidget;
    private FrameLayout flgrid;
    private BaseFragment widget;
    private GridFragment grid;
    /**
     * Same object as the root view; displayed child 0 is the widget pane and child 1 the grid
     * pane.
     */
    private ViewFlipper flipper;

    private Animation gridAnimationOut;
    private Animation gridAnimationIn;
    private Animation widgetAnimationOut;
    private Animation widgetAnimationIn;
    private boolean inFocus = true;
    private final String TAG = "HomeFrag";

    public HomeFragment() {
        super();
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_twoview;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    protected void setup(View v) {
        rootview = (ViewGroup) v;
        flwidget = (FrameLayout) v.findViewById(R.id.twoview_one);
        flgrid = (FrameLayout) v.findViewById(R.id.twoview_two);
        widget = new VerticalWidgetsFragment();
        grid = GridFragment.newInstance(1);
        // commitAllowingStateLoss schedules each transaction instead of running it at once and
        // does not throw if state was already saved, so the panes are not attached yet when the
        // scroll calls below hand them focus.
        getChildFragmentManager().beginTransaction().replace(R.id.twoview_one, widget).commitAllowingStateLoss();
        getChildFragmentManager().beginTransaction().replace(R.id.twoview_two, grid).commitAllowingStateLoss();
        flipper = (ViewFlipper) v;

        initAnimations();
        setDurations();
        if (Settings.startWithDialpad()) {
            // Not animated, so the starting pane appears directly.
            scrollToGrid(false);
        } else {
            scrollToWidget(false);
        }

        // After 250 ms, focus is sent again to the starting pane, by which time the child
        // transactions have had a chance to run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Settings.startWithDialpad()) {
                    grid.inFocus(true);
                } else {
                    widget.inFocus(true);
                }
            }
        }, 250);
    }

    @Override
    public void onResume() {
        super.onResume();
        setDurations();
    }

    /**
     * With animations enabled, each one lasts the factor times 30 ms (a factor of 10 gives 300 ms)
     * and the flipper gets a fresh layout transition. With them disabled, the transition is
     * removed and all four animations take 0 ms. The null checks cover calls made before
     * initAnimations.
     */
    private void setDurations() {
        if (Settings.getAnimationEnabled()) {
            flipper.setLayoutTransition(new LayoutTransition());
            int factor = Settings.getAnimationFactor() * 30;
            if (gridAnimationIn != null) gridAnimationIn.setDuration(factor);
            if (widgetAnimationOut != null) widgetAnimationOut.setDuration(factor);
            if (widgetAnimationIn != null) widgetAnimationIn.setDuration(factor);
            if (gridAnimationOut != null) gridAnimationOut.setDuration(factor);
        } else {
            flipper.setLayoutTransition(null);
            if (gridAnimationIn != null) gridAnimationIn.setDuration(0);
            if (widgetAnimationOut != null) widgetAnimationOut.setDuration(0);
            if (widgetAnimationIn != null) widgetAnimationIn.setDuration(0);
            if (gridAnimationOut != null) gridAnimationOut.setDuration(0);
        }

    }

    private void initAnimations() {
        // Each pane gets its own Animation instances of the shared slide resources, so durations
        // and assignments do not interfere.
        widgetAnimationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.new_slide_in_bottom);
        widgetAnimationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.new_slide_out_top);
        gridAnimationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.new_slide_in_bottom);
        gridAnimationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.new_slide_out_top);
    }


    @Override
    public void update() {
        // Only the shown pane refreshes; updateGrid refreshes the grid whichever pane is shown.
        if (getVisibleFragment() != null) {
            getVisibleFragment().update();
        }
    }

    @Override
    public void inFocus(boolean inFocus) {
        this.inFocus = inFocus;
        if (getVisibleFragment() != null) {
            getVisibleFragment().inFocus(inFocus);
        }
    }

    @Override
    public void updateColors() {
        // Before setup both panes are null and nothing happens.
        if (grid == null || widget == null) return;
        grid.updateColors();
        widget.updateColors();
    }

    /**
     * Returns null before setup has found the frames, or when the flipper shows any index other
     * than 0 or 1.
     */
    private BaseFragment getVisibleFragment() {
        if (flwidget == null || flgrid == null) return null;
        if (flipper.getDisplayedChild() == 0)
            return widget;
        else if (flipper.getDisplayedChild() == 1)
            return grid;
        return null;
    }

    public GridFragment getGridFragment() {
        return grid;
    }

    public void keyboardVisible(boolean visible) {
        if (grid != null)
            grid.keyboardVisible(visible);
    }

    public void scrollToTop() {
        if (grid != null)
            grid.scrollToTop();
    }

    /**
     * Returns the widget pane itself if it is a widget fragment, otherwise asks the vertical
     * container for its current one; null before setup or for any other type.
     */
    public BaseWidgetFragment getCurrentWidgetFragment() {
        if (widget instanceof BaseWidgetFragment)
            return (BaseWidgetFragment) widget;
        if (widget instanceof VerticalWidgetsFragment)
            return ((VerticalWidgetsFragment) widget).getCurrentWidgetFragment();
        return null;
    }

    /**
     * Always builds a new list, which is empty when the widget pane is neither type.
     */
    public ArrayList<BaseWidgetFragment> getWidgetFragments() {
        ArrayList<BaseWidgetFragment> list = new ArrayList<>();
        if (widget instanceof BaseWidgetFragment) {
            list.add((BaseWidgetFragment) widget);
        } else if (widget instanceof VerticalWidgetsFragment) {
            list.addAll(((VerticalWidgetsFragment) widget).getWidgetFragments());
        }
        return list;
    }

    /**
     * Returns early without touching focus when the grid is already shown. Otherwise it switches
     * to child 1, with the grid sliding in and the widgets sliding out when animated, then moves
     * focus to the grid and sets the grid title.
     */
    public void scrollToGrid(boolean animated) {
        if (flipper == null) {
            Log.d(TAG, "scrollToGrid flipper is null...");
            return;
        }
        if (getVisibleFragment() instanceof GridFragment) {
            Log.d(TAG, "scrollToGrid already on GridFragment...");
            return;
        }
        if (flipper.getDisplayedChild() != 1) {
            if (animated) {
                // Durations are refreshed first so settings changed since the last resume apply to
                // this switch.
                setDurations();
                flipper.setInAnimation(gridAnimationIn);
                flipper.setOutAnimation(widgetAnimationOut);
            } else {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
            }
            flipper.setDisplayedChild(1);
        }
        widget.inFocus(false);
        grid.inFocus(true);
        title = getString(R.string.frag_home_t9);
        // Errors while refreshing the tab text, such as a host activity that is not Main, are
        // ignored.
        try {
            ((Main) getActivity()).updateTabText();
        } catch (Exception ex) {
        }
    }

    /**
     * Only the vertical widgets container can scroll; any other pane reports false.
     */
    public boolean canWidgetGoDown() {
        if (widget instanceof VerticalWidgetsFragment) {
            return ((VerticalWidgetsFragment) widget).canScrollDown();
        }
        return false;
    }

    public boolean canWidgetGoUp() {
        if (widget instanceof VerticalWidgetsFragment) {
            return ((VerticalWidgetsFragment) widget).canScrollUp();
        }
        return false;
    }

    public void scrollWidgetUp() {
        if (widget instanceof VerticalWidgetsFragment) {
            ((VerticalWidgetsFragment) widget).scrollUp();
        }
    }

    public void scrollWidgetDown() {
        if (widget instanceof VerticalWidgetsFragment) {
            ((VerticalWidgetsFragment) widget).scrollDown();
        }
    }

    /**
     * Unlike scrollToGrid, when child 0 is already shown it scrolls the widget container up
     * instead of switching. Focus then goes to the widget pane and the tab title becomes the home
     * title.
     */
    public void scrollToWidget(boolean animated) {
        if (flipper == null) {
            Log.d(TAG, "scrollToWidget flipper is null...");
            return;
        }
        if (getVisibleFragment() instanceof WidgetFragment) {
            Log.d(TAG, "scrollToWidget already on WidgetFragment...");
            return;
        }
        if (flipper.getDisplayedChild() != 0) {
            if (animated) {
                setDurations();
                flipper.setInAnimation(widgetAnimationIn);
                flipper.setOutAnimation(gridAnimationOut);
            } else {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
            }
            flipper.setDisplayedChild(0);
        } else {
            scrollWidgetUp();
        }
        widget.inFocus(true);
        grid.inFocus(false);
        try {
            title = App.get().getResources().getString(R.string.frag_home);
            ((Main) getActivity()).updateTabText();
        } catch (Exception ex) {
        }
    }

    /**
     * Refreshes the grid even while the widget pane is shown.
     */
    public void updateGrid() {
        if(this.getGridFragment() != null) this.getGridFragment().update();
    }

    public BaseFragment getCurrentFragment() {
        return getVisibleFragment();
    }
}
