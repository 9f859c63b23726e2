package se.dw.rocketlauncher.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.CircleTransform;
import se.dw.rocketlauncher.Utilities.theme.ThemeTools;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;

/**
 * Icon of one LaunchItem, loaded from its icon uri with Picasso. Contacts are cut to a circle with
 * the contact placeholder; an app icon that fails to load falls back to the original icon file
 * from ThemeTools. The view is recycled in lists, so every setup replaces what was shown.
 */
public class LaunchItemView extends ImageView {

    private LaunchItem item;

    public LaunchItemView(Context context) {
        super(context);
    }

    public LaunchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LaunchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the item's icon; null clears the view.
     */
    public void setup(final LaunchItem item) {
        this.item = item;
        Picasso.with(getContext()).cancelRequest(this);
        if (item == null) {
            setImageDrawable(null);
        } else if (item instanceof ContactInfo) {
            Picasso.with(getContext()).load(item.getIconPath()).transform(new CircleTransform())
                    .placeholder(R.drawable.ic_contact).error(R.drawable.ic_contact).into(this);
        } else {
            Picasso.with(getContext()).load(item.getIconPath()).into(this, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    if (!(item instanceof AppInfo)) return;
                    ThemeTools.originalOneIcon(((AppInfo) item).getPackageName(), new ThemeTools.OneThemeTaskListener() {
                        @Override
                        public void finished(String path) {
                            // The row may have been bound to another item meanwhile.
                            if (path != null && LaunchItemView.this.item == item)
                                Picasso.with(getContext()).load(new File(path)).into(LaunchItemView.this);
                        }
                    });
                }
            });
        }
    }

    public void setup(int drawableRes) {
        this.item = null;
        Picasso.with(getContext()).cancelRequest(this);
        setImageResource(drawableRes);
    }

    /**
     * As a folder background the view shows a circle in the theme's primary colour; called again
     * when the colours change.
     */
    public void setupAsFolder(boolean asFolder) {
        setup(null);
        if (!asFolder) return;
        int color = App.get().getColorPrimary();
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.argb(0xCC, Color.red(color), Color.green(color), Color.blue(color)));
        setImageDrawable(circle);
    }
}
