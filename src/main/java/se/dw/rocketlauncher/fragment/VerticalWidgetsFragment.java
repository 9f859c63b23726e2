/*
 * Shows a stack of widget pages in a vertical pager with swiping turned off, so pages change only
 * through the four dot buttons and scrollUp/scrollDown. The page count comes from
 * Settings.getWidgetFragmentNumber(), and the adapter holds one widget fragment per page for as
 * long as it exists. When a page is selected, every page loses focus, the chosen one gains it, and
 * updatePage resizes and reshades the dots. The dot overlay fades in on page changes, focus and
 * scrolls, then fades out two seconds after the latest of these through a Timer that posts back to
 * a Handler. setup must run before the getters and scroll checks, because they do not test for
 * null.
 */
package se.dw.rocketlauncher.fragment;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.base.BaseFragment;
import se.dw.rocketlauncher.base.BaseWidgetFragment;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.VerticalViewPager;

public class VerticalWidgetsFragment extends BaseFragment {
    private final String TAG = "VerticalWidgetFrag";
    private VerticalViewPager pager;
    private VerticalPagerAdapter adapter;
    private Handler handler;
    private LinearLayout controls;
    private ImageView one, two, three, four;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_vertwidg;
    }

    @Override
    public String getTitle() {
        return getString(R.string.frag_widgets);
    }

    @Override
    protected void setup(View view) {
        pager = (VerticalViewPager) view.findViewById(R.id.pager_vert);
        // The scroll speed is read from Settings here and read again in update and inFocus, so a
        // changed setting reaches the pager without rebuilding it.
        pager.setScrollDurationFactor(Settings.getAnimationFactor());
        adapter = new VerticalPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so nearby widget pages
        // are not torn down while the user moves between them.
        pager.setOffscreenPageLimit(3);
        pager.invalidate();
        // User swipes are turned off, so only setCurrentItem calls from the dots and from
        // scrollUp/scrollDown move the pager.
        pager.setPagingEnabled(false);

        // The Handler binds to the thread that runs setup, and the fade-out timer posts its view
        // work back to that thread.
        handler = new Handler();

        controls = (LinearLayout) view.findViewById(R.id.controlroot);
        // The overlay starts fully opaque at half size, and the showControls call at the end of
        // setup animates it to its shown state.
        controls.setAlpha(1f);
        controls.setScaleX(0.5f);
        controls.setScaleY(0.5f);

        one = (ImageView) view.findViewById(R.id.position_one);
        two = (ImageView) view.findViewById(R.id.position_two);
        three = (ImageView) view.findViewById(R.id.position_three);
        four = (ImageView) view.findViewById(R.id.position_four);

        // With one page all dots are hidden, and with two pages only the third dot is hidden. The
        // fourth dot is not a page marker and stays visible when there is more than one page.
        if (Settings.getWidgetFragmentNumber() == 1) {
            one.setVisibility(View.GONE);
            two.setVisibility(View.GONE);
            three.setVisibility(View.GONE);
            four.setVisibility(View.GONE);
        } else if (Settings.getWidgetFragmentNumber() == 2) {
            three.setVisibility(View.GONE);
        }

        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0, true);
            }
        });
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1, true);
            }
        });
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(2, true);
            }
        });
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests item 99, far past the indexes the other dots use, then hands control to
                // the main object's fling-up handling.
                pager.setCurrentItem(99, true);
                App.get().getMain().detectFlingUp();
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page loses focus first, so exactly one page ends up in focus even when the
                // previous page is unknown. getItem returns the adapter's stored instances, not
                // new ones.
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).inFocus(false);
                }
                adapter.getItem(position).inFocus(true);
                updatePage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Item 0 is set without animation, and updatePage(0) is called directly so the first dot
        // state does not depend on the page listener firing.
        pager.setCurrentItem(0, false);
        updatePage(0);
        showControls();
    }

    /**
     * The selected dot grows to 0.7 and gets the plain dot image. Its neighbours shrink with
     * distance and get the shade-up image above it or the shade-down image below it. For example,
     * pos 1 gives dot two 0.7, while dots one and three get 0.5 by 0.4. Dot four grows to 0.6 only
     * on page 2. Any other pos only re-shows the controls and leaves the dots unchanged.
     */
    private void updatePage(int pos) {
        showControls();
        if (pos == 0) {
            one.animate().scaleY(0.7f);
            one.animate().scaleX(0.7f);

            two.animate().scaleY(0.4f);
            two.animate().scaleX(0.5f);

            three.animate().scaleY(0.2f);
            three.animate().scaleX(0.4f);

            four.animate().scaleX(0.4f);
            four.animate().scaleY(0.4f);

            one.setImageResource(R.drawable.shape_dot);
            two.setImageResource(R.drawable.shape_dot_shadedown);
            three.setImageResource(R.drawable.shape_dot_shadedown);
        } else if (pos == 1) {
            one.animate().scaleY(0.4f);
            one.animate().scaleX(0.5f);

            two.animate().scaleY(0.7f);
            two.animate().scaleX(0.7f);

            three.animate().scaleY(0.4f);
            three.animate().scaleX(0.5f);

            four.animate().scaleX(0.4f);
            four.animate().scaleY(0.4f);

            one.setImageResource(R.drawable.shape_dot_shadeup);
            two.setImageResource(R.drawable.shape_dot);
            three.setImageResource(R.drawable.shape_dot_shadedown);
        } else if (pos == 2) {
            one.animate().scaleY(0.2f);
            one.animate().scaleX(0.4f);

            two.animate().scaleY(0.4f);
            two.animate().scaleX(0.5f);

            three.animate().scaleY(0.7f);
            three.animate().scaleX(0.7f);

            four.animate().scaleX(0.6f);
            four.animate().scaleY(0.6f);

            one.setImageResource(R.drawable.shape_dot_shadeup);
            two.setImageResource(R.drawable.shape_dot_shadeup);
            three.setImageResource(R.drawable.shape_dot);
        }
    }

    /**
     * Holds the one pending fade-out. Each showControls call replaces it.
     */
    private Timer showControlTimer = null;

    private void showControls() {
        animateControlFadeIn();

        // Cancelling the older timer restarts the two-second countdown. For calls at 0 s and 1.5
        // s, the fade runs once at 3.5 s instead of at 2 s.
        if (showControlTimer != null) {
            showControlTimer.cancel();
            showControlTimer = null;
        }
        showControlTimer = new Timer();
        showControlTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own background thread, so the animation is posted
                // to the Handler's thread to touch the views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        animateControlFadeOut();
                    }
                });
            }
        }, 2000);
    }

    /**
     * Fading out shrinks the overlay to 0.6 and makes it fully transparent. Fading in restores it
     * to 0.75 and 0.9 alpha.
     */
    private void animateControlFadeOut() {
        controls.animate().scaleY(0.6f).scaleX(0.6f).alpha(0f);
    }


    private void animateControlFadeIn() {
        controls.animate().scaleY(0.75f).scaleX(0.75f).alpha(0.9f);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i("VVF", adapter + " " + pager);
    }

    public class VerticalPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Filled once in the constructor with one WidgetFragment per configured page, numbered
         * from 1. A setting of 3 gives newInstance(1), (2) and (3).
         */
        ArrayList<BaseWidgetFragment> fragments = new ArrayList<>();

        public VerticalPagerAdapter(FragmentManager fm) {
            super(fm);
            if (fragments == null || fragments.size() == 0) {
                fragments = new ArrayList<>();
                for (int i = 0; i < Settings.getWidgetFragmentNumber(); i++) {
                    fragments.add(WidgetFragment.newInstance(i + 1));
                }
            }
        }

        public ArrayList<BaseWidgetFragment> getItems() {
            return fragments;
        }

        public void updatePages() {
            for (BaseFragment fragment : fragments) {
                fragment.update();
            }
        }

        /**
         * Returns the stored instance instead of creating a new one, so focus and update calls
         * reach the fragments the pager shows.
         */
        @Override
        public BaseWidgetFragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getItem(position).getTitle();
        }
    }

    @Override
    public void update() {
        // The null checks let update, inFocus and updateColors be called safely before setup has
        // created the adapter and pager.
        if (adapter != null && pager != null) {
            pager.setScrollDurationFactor(Settings.getAnimationFactor());
            adapter.updatePages();
        }
    }

    @Override
    public void inFocus(boolean inFocus) {
        // Only the current page gets the focus change, and the controls are shown again on every
        // focus call.
        if (adapter != null && pager != null) {
            showControls();
            pager.setScrollDurationFactor(Settings.getAnimationFactor());
            if (adapter.getItem(pager.getCurrentItem()) != null)
                adapter.getItem(pager.getCurrentItem()).inFocus(inFocus);
        }
    }

    @Override
    public void updateColors() {
        Log.d("VerticalWidgetFrag", "Updating colors");
        if (adapter != null && pager != null) {
            for (BaseWidgetFragment fragment : getWidgetFragments()) {
                fragment.updateColors();
            }
        }
    }

    /**
     * Has no null guard, so it, canScrollUp, canScrollDown and getWidgetFragments may only be
     * called after setup.
     */
    public BaseWidgetFragment getCurrentWidgetFragment() {
        return adapter.getItem(pager.getCurrentItem());
    }

    public boolean canScrollUp() {
        return pager.getCurrentItem() > 0;
    }

    /**
     * For 3 pages, item 2 gives 2 < 2, which is false, so the last page cannot scroll down.
     */
    public boolean canScrollDown() {
        return pager.getCurrentItem() < adapter.getCount() - 1;
    }

    /**
     * Moves one page without checking canScrollUp first. The dots are updated through the page
     * listener.
     */
    public void scrollUp() {
        if (pager != null) {
            showControls();
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public void scrollDown() {
        if (pager != null) {
            showControls();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    public ArrayList<BaseWidgetFragment> getWidgetFragments() {
        return this.adapter.getItems();
    }
}
