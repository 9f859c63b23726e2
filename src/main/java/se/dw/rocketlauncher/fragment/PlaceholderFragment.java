package se.dw.rocketlauncher.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.base.BaseFragment;

/**
 * Stand-in page for a pager slot that has no fragment; it shows its section number.
 */
public class PlaceholderFragment extends BaseFragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceholderFragment newInstance(int sectionNumber) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_placeholder;
    }

    @Override
    protected void setup(View root) {
        ((TextView) root.findViewById(R.id.section_label)).setText(getTitle());
    }

    /**
     * Asked for by the pager's tab titles before the fragment is attached, so it reads the
     * application's resources.
     */
    @Override
    public String getTitle() {
        return App.get().getString(R.string.placeholder_section, getArguments().getInt(ARG_SECTION_NUMBER));
    }
}
