package se.dw.rocketlauncher.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.views.DroptargetView;

/**
 * The cell grid of one widget page: App.cellCountX by App.cellCountY cells of App.cellWidth by
 * App.cellHeight pixels, the cell size following the page size. Each item's host view covers its
 * cells. While something is dragged, every free cell holds a DroptargetView.
 */
public class WidgetContainerLayout extends FrameLayout {
    private final ArrayList<ItemInfo> items = new ArrayList<>();
    private final ArrayList<View> dragViews = new ArrayList<>();
    /** The item being resized; its own cells count as free */
    private ItemInfo resizing = null;
    private int screen;

    public WidgetContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public ArrayList<ItemInfo> getItems() {
        return items;
    }

    public void setResizing(ItemInfo info) {
        resizing = info;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0 || App.cellCountX <= 0 || App.cellCountY <= 0) return;
        App.cellWidth = w / App.cellCountX;
        App.cellHeight = h / App.cellCountY;
        // FolderContainerView places its dialog by the folder's height on the screen.
        App.screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Called from inside a layout pass, so the items are moved in the next one.
        post(new Runnable() {
            @Override
            public void run() {
                for (ItemInfo info : items) layoutItem(info);
            }
        });
    }

    public boolean isOccupied(int x, int y) {
        return !isFree(x, y, 1, 1, null);
    }

    /**
     * Every {x, y} where an item of info's size fits, the item itself not counting as in the way.
     */
    public List<int[]> getResizePlacesForItemInfo(ItemInfo info) {
        ArrayList<int[]> places = new ArrayList<>();
        for (int y = 0; y + info.height <= App.cellCountY; y++) {
            for (int x = 0; x + info.width <= App.cellCountX; x++) {
                if (isFree(x, y, info.width, info.height, info)) places.add(new int[]{x, y});
            }
        }
        return places;
    }

    public boolean fits(ItemInfo info, int x, int y) {
        return isFree(x, y, info.width, info.height, info);
    }

    private boolean isFree(int x, int y, int w, int h, ItemInfo ignore) {
        if (x < 0 || y < 0 || x + w > App.cellCountX || y + h > App.cellCountY) return false;
        for (ItemInfo item : items) {
            if (item == ignore || item == resizing) continue;
            if (x < item.x + item.width && item.x < x + w && y < item.y + item.height && item.y < y + h)
                return false;
        }
        return true;
    }

    /**
     * Adds the item's host view at the item's cells, or at the first free place if those are
     * taken. An item larger than the grid is shrunk to fit. Returns false when there is no room.
     */
    public boolean place(ItemInfo info) {
        if (!items.contains(info)) {
            info.width = Math.max(1, Math.min(info.width, App.cellCountX));
            info.height = Math.max(1, Math.min(info.height, App.cellCountY));
            if (!fits(info, info.x, info.y)) {
                List<int[]> places = getResizePlacesForItemInfo(info);
                if (places.isEmpty()) return false;
                info.x = places.get(0)[0];
                info.y = places.get(0)[1];
            }
            items.add(info);
            View view = info.getHostView();
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            addView(view);
        }
        layoutItem(info);
        return true;
    }

    public void removeItem(ItemInfo info) {
        if (items.remove(info) && info.getHostView() != null) removeView(info.getHostView());
    }

    public void removeAllItems() {
        for (ItemInfo info : new ArrayList<>(items)) removeItem(info);
    }

    /**
     * Puts the host view on the item's cells at once, so its bounds are right before the next
     * layout pass (the resize frame reads them straight after a drop).
     */
    public void layoutItem(ItemInfo info) {
        View view = info.getHostView();
        LayoutParams lp = cellParams(info.x, info.y, info.width, info.height);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setLayoutParams(lp);
        view.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
    }

    private LayoutParams cellParams(int x, int y, int w, int h) {
        LayoutParams lp = new LayoutParams(w * App.cellWidth, h * App.cellHeight);
        lp.leftMargin = x * App.cellWidth;
        lp.topMargin = y * App.cellHeight;
        return lp;
    }

    /**
     * Covers every free cell with a DroptargetView. When the dragged item is on this page (and is
     * not a shortcut), its own cells get "self" targets and a view tagged "self" over its whole
     * area, which Main fills with the dragged image. A dragged shortcut can be dropped on the
     * shortcuts and folders here, and on itself, which opens its details.
     */
    public void showDroptargets(ItemInfo dragged, OnDragListener listener) {
        hideDroptargets();
        boolean own = dragged != null && items.contains(dragged) && !(dragged instanceof ShortcutContainerInfo);
        if (own) {
            View self = new View(getContext());
            self.setTag("self");
            addView(self, cellParams(dragged.x, dragged.y, dragged.width, dragged.height));
            dragViews.add(self);
        }
        for (int y = 0; y < App.cellCountY; y++) {
            for (int x = 0; x < App.cellCountX; x++) {
                boolean self = own && x >= dragged.x && x < dragged.x + dragged.width
                        && y >= dragged.y && y < dragged.y + dragged.height;
                if (!self && isOccupied(x, y)) continue;
                DroptargetView cell = new DroptargetView(getContext(), screen, x, y, self);
                addView(cell, cellParams(x, y, 1, 1));
                dragViews.add(cell);
            }
        }
        if (dragged instanceof ShortcutContainerInfo) {
            for (ItemInfo item : items) {
                if (item instanceof ShortcutContainerInfo || item instanceof FolderContainerInfo)
                    item.getHostView().setOnDragListener(listener);
            }
        }
    }

    public void hideDroptargets() {
        for (View view : dragViews) removeView(view);
        dragViews.clear();
        for (ItemInfo item : items) {
            if (item instanceof ShortcutContainerInfo || item instanceof FolderContainerInfo)
                item.getHostView().setOnDragListener(null);
        }
    }
}
