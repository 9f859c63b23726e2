/*
 * Supplies the launcher's swipeable pages to a view pager and passes app-wide events on to each
 * page fragment. The constructor builds the page list once from Settings: an optional history
 * page, an optional apps grid, the home page, then an optional contacts grid, so page indexes
 * shift with those settings. instantiateItem swaps list entries for the fragments the pager really
 * shows. Every broadcast method (focus, keyboard, colors, drag, scroll) walks that same list,
 * unwrapping a HomeFragment to reach the grid or widget fragments it holds. Instances are created
 * only through init.
 */
package se.dw.rocketlauncher.objects;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.dw.rocketlauncher.base.BaseFragment;
import se.dw.rocketlauncher.base.BaseWidgetFragment;
import se.dw.rocketlauncher.fragment.GridFragment;
import se.dw.rocketlauncher.fragment.HistoryFragment;
import se.dw.rocketlauncher.fragment.HomeFragment;
import se.dw.rocketlauncher.fragment.PlaceholderFragment;
import se.dw.rocketlauncher.fragment.VerticalWidgetsFragment;
import se.dw.rocketlauncher.settings.Settings;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to one
 * of the sections/tabs/pages.
 */
public class SectionPagerAdapter extends FragmentStatePagerAdapter {
	String TAG = "SectionPagerAdapter";
	/**
	 * Page fragments in pager order; getCount is its size and every broadcast walks it.
	 */
	private ArrayList<BaseFragment> fragments = null;

	/**
	 * Private so callers go through init; the list is filled here because the pager asks getCount
	 * as soon as the adapter is attached.
	 */
	private SectionPagerAdapter(FragmentManager fm) {
		super(fm);
		updateList();
		Log.d(TAG, "new SectionPagerAdapter");
	}

	public static SectionPagerAdapter init(FragmentManager fm) {
		return new SectionPagerAdapter(fm);
	}

	/**
	 * Order sets the page indexes: with history at position 1 and both tabs shown, the pages are
	 * history 0, apps 1, home 2, contacts 3; with all three off, home is page 0 alone.
	 */
	private void updateList() {
		fragments = new ArrayList<>();
		if(Settings.getHistoryPosition()==1) //Position History in pages, in the beginning
			fragments.add(HistoryFragment.newInstance());
		if (Settings.getShowTabApps())
			fragments.add(GridFragment.newInstance(0)); // Apps 0
		fragments.add(HomeFragment.newInstance()); // Home 1
		if (Settings.getShowTabContacts())
			fragments.add(GridFragment.newInstance(2)); // Contacts 2
	}

	/**
	 * Grid pages reload their items through update, home only refreshes its embedded grid, and
	 * other page types are skipped.
	 */
	public void updateLaunchItems() {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment item = getFragment(i);
			if (item instanceof GridFragment) {
				item.update();
			} else if (item instanceof HomeFragment) {
				((HomeFragment)item).updateGrid();
			}
		}
	}

	/**
	 * FragmentStatePagerAdapter calls this only when it has no saved fragment for the position.
	 * Titles and current-fragment lookups also use it, so it returns the listed instance rather
	 * than making a new one.
	 */
	public BaseFragment getItem(int position) {
		BaseFragment frag = fragments.get(position);
		if(frag==null) frag = PlaceholderFragment.newInstance(position + 1);
		return frag;
	}

	/**
	 * After Main is recreated the pager shows the pages the FragmentManager restored instead of
	 * new ones from getItem, so the list takes what the pager shows.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BaseFragment frag = (BaseFragment) super.instantiateItem(container, position);
		// Without this, broadcasts would reach the instances made in updateList instead of the
		// restored ones on screen.
		fragments.set(position, frag);
		return frag;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem(container, position, object);
		Log.i(TAG, "Destroy item " + position);
	}

	public BaseFragment getFragment(int position) {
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

	/**
	 * Finds the first page that acts as home, either a HomeFragment or a GridFragment of type 1;
	 * for history, apps, home it returns 2. If nothing matches, the loop runs out and the list
	 * size is returned.
	 */
	public int getHomePage() {
		int i = 0;
		for(i=0; i<fragments.size(); i++) {
			BaseFragment item = getFragment(i);
			if (item instanceof GridFragment) {
				GridFragment gf  = (GridFragment)item;
				if(gf.getType() == 1)
					break;
			} else if (item instanceof HomeFragment)
				break;
		}
		return i;
	}

	/**
	 * True only when the content shown at that page, after unwrapping home, is a grid.
	 */
	public boolean isOnPages(int currentPage) {
		BaseFragment currfrag = getCurrentFragment(currentPage);
		if(currfrag instanceof GridFragment) return true;
		return false;
	}

	/**
	 * The page at the position gets inFocus(true) and every other page gets false, so a position
	 * outside the list leaves all pages unfocused.
	 */
	public void setFocus(int position) {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if(i==position)
				frag.inFocus(true);
			else
				frag.inFocus(false);
		}
	}

	public void keyboardVisible(boolean visible) {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof GridFragment)
				((GridFragment)frag).keyboardVisible(visible);
			else if (frag instanceof HomeFragment)
				((HomeFragment)frag).keyboardVisible(visible);
		}
	}
	public void scrollToTop() {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof GridFragment)
				((GridFragment)frag).scrollToTop();
			else if (frag instanceof HomeFragment)
				((HomeFragment)frag).scrollToTop();
		}
	}
	/**
	 * Every page recolors, whatever its type.
	 */
	public void updateColors() {
		for(int i=0; i<fragments.size(); i++) {
			getFragment(i).updateColors();
		}	}
	public void updateHistoryList() {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof HistoryFragment)
				((HistoryFragment)frag).update();
		}
	}

	/**
	 * Returns the widget fragment at the position, or the current widget fragment of a HomeFragment there
	 */
	public BaseWidgetFragment getCurrentWidgetFragment(int position) {
		// A home page passes the call to whichever widget fragment it currently shows; any other
		// page type gives null.
		if(getFragment(position) instanceof BaseWidgetFragment)
			return (BaseWidgetFragment)getFragment(position);
		else if(getFragment(position) instanceof HomeFragment)
			return ((HomeFragment)getFragment(position)).getCurrentWidgetFragment();

		return null;
	}

	public HomeFragment getHomeFragment() {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof HomeFragment)
				return (HomeFragment) frag;
		}
		return null;
	}

	/**
	 * Unlike getCurrentWidgetFragment, a page that is not home is returned as itself.
	 */
	public BaseFragment getCurrentFragment(int position) {
		BaseFragment frag = getItem(position);
		if(frag instanceof HomeFragment) return ((HomeFragment)frag).getCurrentFragment();
		return frag;
	}

	public BaseFragment getCurrentGridFragment(int position) {
		BaseFragment frag = getItem(position);
		if(frag instanceof HomeFragment) return ((HomeFragment)frag).getGridFragment();
		return frag;
	}

	/**
	 * Widget fragments nested inside home are told as well, so every screen learns the drag ended.
	 */
	public void dragDroppedItem() {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof BaseWidgetFragment)
				((BaseWidgetFragment)frag).dragDroppedItem();
			else if(frag instanceof HomeFragment) {
				for(BaseWidgetFragment wf : ((HomeFragment)frag).getWidgetFragments())
					wf.dragDroppedItem();
			}
		}
	}
	public void dragPickedUpItem() {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof BaseWidgetFragment)
				((BaseWidgetFragment)frag).dragPickedupItem();
			else if(frag instanceof HomeFragment) {
				for(BaseWidgetFragment wf : ((HomeFragment)frag).getWidgetFragments())
					wf.dragPickedupItem();
			}
		}
	}

	/**
	 * Searches in page order, including the widget fragments inside home, for the first one whose
	 * screen field equals the argument; null when none does.
	 */
	public BaseWidgetFragment getWidgetFragment(int screen) {
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof BaseWidgetFragment) {
				BaseWidgetFragment wf = (BaseWidgetFragment) frag;
				if(wf.screen==screen)
					return wf;
			} else if(frag instanceof HomeFragment) {
				for(BaseWidgetFragment wf : ((HomeFragment)frag).getWidgetFragments())
					if(wf.screen==screen)
						return wf;
			}
		}
		return null;
	}

	//Returns list of all fragments, with the widget fragments of vertical ones added separately
	private ArrayList<BaseFragment> getAllFragments() {
		ArrayList<BaseFragment> fr = new ArrayList<>();
		for(int i=0; i<fragments.size(); i++) {
			BaseFragment frag = getFragment(i);
			if (frag instanceof VerticalWidgetsFragment) {
				VerticalWidgetsFragment vwf = (VerticalWidgetsFragment)frag;
				fr.addAll(vwf.getWidgetFragments());
			} else
				fr.add(frag);
		}
		return fr;
	}

	/**
	 * Collects grids from top-level pages and from widget fragments of vertical pages;
	 * HomeFragment pages are not unwrapped by getAllFragments, so their grids are not included.
	 */
	public ArrayList<GridFragment> getGridFrags() {
		ArrayList<GridFragment> fr = new ArrayList<>();
		for(BaseFragment frag : getAllFragments())
			if (frag instanceof GridFragment)
				fr.add((GridFragment)frag);
		return fr;
	}
}
