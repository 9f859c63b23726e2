package se.dw.rocketlauncher.fragment;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.DragCallback;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.base.BaseWidgetFragment;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.WidgetPersistance;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.widgets.FolderContainerInfo;
import se.dw.rocketlauncher.widgets.ItemInfo;
import se.dw.rocketlauncher.widgets.LauncherAppWidgetInfo;
import se.dw.rocketlauncher.widgets.ResizeView;
import se.dw.rocketlauncher.widgets.SearchContainerInfo;
import se.dw.rocketlauncher.widgets.SearchContainerView;
import se.dw.rocketlauncher.widgets.ShortcutBarContainerInfo;
import se.dw.rocketlauncher.widgets.ShortcutBarContainerView;
import se.dw.rocketlauncher.widgets.ShortcutContainerInfo;
import se.dw.rocketlauncher.widgets.WidgetContainerLayout;
import se.dw.rocketlauncher.widgets.WidgetListener;

/**
 * One desktop page: a grid of cells holding app widgets, shortcuts, folders, the search box and
 * the shortcut bar. Its items are stored with WidgetPersistance under its 1-based screen number
 * and come back each time the page is created. A long press on an item starts a drag (unless
 * the desktop is locked); a long press on an empty cell opens the desktop menu.
 */
public class WidgetFragment extends BaseWidgetFragment {
    private static final String ARG_SCREEN = "screen";

    private FrameLayout root;
    private WidgetContainerLayout container;
    private ResizeView resizeView = null;
    private ItemInfo resizeInfo = null;

    public static WidgetFragment newInstance(int screen) {
        WidgetFragment fragment = new WidgetFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SCREEN, screen);
        fragment.setArguments(args);
        fragment.setScreen("WidgetFragment", screen);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_widget;
    }

    @Override
    protected void setup(View view) {
        // A fragment the system recreated has only its arguments.
        setScreen("WidgetFragment", getArguments().getInt(ARG_SCREEN));

        // The grid size set in the settings, else the same defaults the settings screen shows.
        SharedPreferences prefs = App.get().getSharedPreferences();
        App.cellCountX = Settings.getHomeGridX() != -1 ? Settings.getHomeGridX() : prefs.getInt("cellCountX", 4);
        App.cellCountY = Settings.getHomeGridY() != -1 ? Settings.getHomeGridY() : prefs.getInt("cellCountY", 6);

        root = (FrameLayout) view;
        container = (WidgetContainerLayout) view.findViewById(R.id.widget_container);
        container.setScreen(screen);

        final GestureDetector gestures = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                App.get().getMain().selectWidget();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                App.get().getMain().detectDoubleTap();
                return true;
            }
        });
        // Only touches no item took reach the grid itself, so these are on empty cells.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestures.onTouchEvent(event);
                return true;
            }
        });

        reloadWidgets();
    }

    public WidgetContainerLayout getWidgetContainer() {
        return container;
    }

    @Override
    public boolean hasSpace() {
        if (container == null) return false;
        for (int y = 0; y < App.cellCountY; y++) {
            for (int x = 0; x < App.cellCountX; x++) {
                if (!container.isOccupied(x, y)) return true;
            }
        }
        return false;
    }

    /**
     * Places the item at its cells, or at the first free place, and returns it; returns null
     * when the page is full. A new app widget (not yet on a screen) first gets the size its
     * provider asks for.
     */
    @Override
    public ItemInfo attachWidget(final ItemInfo info) {
        if (info.screen == 0 && info instanceof LauncherAppWidgetInfo) {
            sizeFromProvider(info, ((LauncherAppWidgetInfo) info).getHostView().getAppWidgetInfo());
        }
        final int x = info.x, y = info.y;
        if (add(info) == null) {
            WidgetPersistance.removeDesktopAppWidget(screen, info);
            if (info instanceof LauncherAppWidgetInfo) {
                ((Main) getActivity()).getAppWidgetHost().deleteAppWidgetId(((LauncherAppWidgetInfo) info).appWidgetId);
            }
            Utilities.showSnackbar(R.string.widget_nospace);
            return null;
        }
        // Callers that stored the item before attaching it get the place it really went to.
        if (info.x != x || info.y != y) WidgetPersistance.updateDesktopAppWidget(screen, info);
        return info;
    }

    private void sizeFromProvider(ItemInfo info, AppWidgetProviderInfo provider) {
        if (provider == null || App.cellWidth <= 0 || App.cellHeight <= 0) return;
        info.width = (provider.minWidth + App.cellWidth - 1) / App.cellWidth;
        info.height = (provider.minHeight + App.cellHeight - 1) / App.cellHeight;
        info.resizeableHorizontal = (provider.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
        info.resizeable = (provider.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;
    }

    private ItemInfo add(final ItemInfo info) {
        if (container == null || (info.getHostView() == null && !createHostView(info))) return null;
        info.screen = screen;
        if (!container.place(info)) return null;

        if (info instanceof FolderContainerInfo) {
            ((FolderContainerInfo) info).getHostView().setCustomWidgetListener(new WidgetListener() {
                @Override
                public void replaceFolderWithShortcut(LaunchItem remaining) {
                    deleteItem(info);
                    ShortcutContainerInfo shortcut = new ShortcutContainerInfo();
                    shortcut.x = info.x;
                    shortcut.y = info.y;
                    shortcut.setLaunchItem(remaining);
                    if (add(shortcut) != null) WidgetPersistance.addDesktopAppWidget(screen, shortcut);
                }

                @Override
                public void deleteSelf() {
                    deleteItem(info);
                }

                @Override
                public void onLongpress(View v) {
                    startDrag(info);
                }
            });
        } else {
            // Folders keep their own long-click handling, which honours the locked desktop.
            info.getHostView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!Settings.getLockDesktop()) {
                        startDrag(info);
                    } else if (info instanceof ShortcutContainerInfo) {
                        ((ShortcutContainerInfo) info).getLaunchItem().onLongClick(getActivity(), 0);
                    }
                    return true;
                }
            });
        }
        return info;
    }

    /**
     * Makes the view for a stored item. Returns false when it cannot be shown, e.g. when the app
     * widget's provider was uninstalled.
     */
    private boolean createHostView(ItemInfo info) {
        Activity activity = getActivity();
        if (info instanceof LauncherAppWidgetInfo) {
            int appWidgetId = ((LauncherAppWidgetInfo) info).appWidgetId;
            AppWidgetProviderInfo provider = AppWidgetManager.getInstance(activity).getAppWidgetInfo(appWidgetId);
            if (provider == null) return false;
            AppWidgetHostView hostView = ((Main) activity).getAppWidgetHost().createView(activity.getApplicationContext(), appWidgetId, provider);
            hostView.setAppWidget(appWidgetId, provider);
            info.setHostView(hostView);
        } else if (info instanceof ShortcutContainerInfo) {
            if (((ShortcutContainerInfo) info).getLaunchItem() == null) return false;
            ((ShortcutContainerInfo) info).setupHostView(activity);
        } else if (info instanceof FolderContainerInfo) {
            ((FolderContainerInfo) info).setupHostView(activity);
        } else if (info instanceof SearchContainerInfo) {
            SearchContainerView hostView = new SearchContainerView(activity);
            hostView.setup(((SearchContainerInfo) info).identifier);
            info.setHostView(hostView);
        } else if (info instanceof ShortcutBarContainerInfo) {
            ShortcutBarContainerView hostView = new ShortcutBarContainerView(activity);
            hostView.setup(((ShortcutBarContainerInfo) info).identifier);
            info.setHostView(hostView);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Binds a new app widget of the chosen provider. Main finishes the job in onActivityResult:
     * at once when the widget needs no setup, else after the provider's configure screen or the
     * system's permission to bind.
     */
    @Override
    public void addProvider(Main main, AppWidgetHost appWidgetHost, AppWidgetManager appWidgetManager, AppWidgetProviderInfo providerInfo) {
        int appWidgetId = appWidgetHost.allocateAppWidgetId();
        Intent intent;
        int requestCode;
        if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, providerInfo.provider)) {
            if (providerInfo.configure == null) {
                main.onActivityResult(Main.REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK,
                        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                return;
            }
            intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(providerInfo.configure);
            requestCode = Main.REQUEST_CREATE_APPWIDGET;
        } else {
            intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerInfo.provider);
            requestCode = Main.REQUEST_BIND_APPWIDGET;
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        main.startActivityForResult(intent, requestCode);
    }

    /**
     * Takes the item's view off the page. The caller updates the stored list.
     */
    @Override
    public void removeItemInfo(ItemInfo itemInfo) {
        if (container != null) container.removeItem(itemInfo);
    }

    private void deleteItem(ItemInfo info) {
        removeItemInfo(info);
        WidgetPersistance.removeDesktopAppWidget(info.screen, info);
    }

    private void startDrag(final ItemInfo info) {
        final Main main = App.get().getMain();
        final View view = info.getHostView();
        Utilities.vibrate(25);
        // The item itself is a drop target too: a shortcut dropped on itself opens its options.
        view.setOnDragListener(main.getDragListener());
        main.dragCreateAllDroptargets(info, view, new DragCallback() {
            @Override
            public boolean onMove(int toScreen, int x, int y) {
                BaseWidgetFragment target = App.get().getWidgetFragment(toScreen);
                if (!(target instanceof WidgetFragment) || ((WidgetFragment) target).container == null
                        || !((WidgetFragment) target).container.fits(info, x, y)) {
                    return false;
                }
                deleteItem(info);
                info.x = x;
                info.y = y;
                target.attachWidget(info);
                WidgetPersistance.addDesktopAppWidget(toScreen, info);
                return true;
            }

            @Override
            public void onDetails() {
                if (info instanceof ShortcutContainerInfo)
                    ((ShortcutContainerInfo) info).getLaunchItem().onLongClick(main, 0);
            }

            /**
             * Dropped on the delete zone, or (a shortcut) merged into a folder.
             */
            @Override
            public void onDelete(boolean deleteZone) {
                deleteItem(info);
                if (info instanceof LauncherAppWidgetInfo)
                    main.getAppWidgetHost().deleteAppWidgetId(((LauncherAppWidgetInfo) info).appWidgetId);
            }

            @Override
            public void onDragStart(View v) {
            }

            @Override
            public void onDragEnd(View v) {
            }
        });
    }

    @Override
    public void dragPickedupItem() {
        if (container != null) container.showDroptargets(App.draggedViewInfo, App.get().getMain().getDragListener());
    }

    @Override
    public void dragDroppedItem() {
        if (container == null) return;
        // Runs while the drag-ended event is still going through the page's views.
        container.post(new Runnable() {
            @Override
            public void run() {
                container.hideDroptargets();
            }
        });
    }

    /**
     * Reads the page's items from storage and shows them with new views.
     */
    @Override
    public void reloadWidgets() {
        if (container == null) return;
        stopResize();
        container.removeAllItems();
        for (ItemInfo info : WidgetPersistance.getDesktopAppWidgets(screen)) {
            if (createHostView(info)) add(info);
        }
    }

    public void startResize(ItemInfo info) {
        if (root == null || info.getHostView() == null) return;
        stopResize();
        resizeInfo = info;
        container.setResizing(info);
        resizeView = new ResizeView(getActivity(), info);
        root.addView(resizeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        resizeView.setContainerMargins(container.getLeft(), container.getTop());
        resizeView.setCallback(new ResizeView.ResizeCallback() {
            @Override
            public void onDone(ResizeView.WidgetPosition pos) {
                stopResize();
            }
        });
        resizeView.setup();
        App.get().getMain().dragResizing(true);
    }

    public void stopResize() {
        if (resizeView == null) return;
        final ResizeView view = resizeView;
        resizeView = null;
        // Cancels its timeout; the onDone it posts finds nothing left to stop.
        view.touchOutside();
        root.removeView(view);
        container.setResizing(null);
        container.layoutItem(resizeInfo);
        resizeInfo = null;
        App.get().getMain().dragResizing(false);
    }

    @Override
    public void updateColors() {
        super.updateColors();
        if (container == null) return;
        for (ItemInfo info : container.getItems()) {
            if (info instanceof FolderContainerInfo) ((FolderContainerInfo) info).getHostView().updateColors();
        }
    }
}
