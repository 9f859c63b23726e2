package se.dw.rocketlauncher.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of the launcher's pagers. onCreateView inflates getLayoutResource() and hands the root
 * to setup() before the fragment resumes. update, inFocus and updateColors do nothing unless a
 * page overrides them.
 */
public abstract class BaseFragment extends Fragment {

    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutResource(), container, false);
        setup(root);
        return root;
    }

    protected abstract int getLayoutResource();

    protected abstract void setup(View root);

    public abstract String getTitle();

    /** Reload the page's content. */
    public void update() {
    }

    /** Called when the page becomes (true) or stops being (false) the visible one. */
    public void inFocus(boolean inFocus) {
    }

    /** Apply the current theme colours. */
    public void updateColors() {
    }

    /**
     * The view inflated in onCreateView, or null before it.
     */
    public View getRootView() {
        return root;
    }
}
