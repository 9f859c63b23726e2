/*
 * Desktop folder widget that loads its items from shared preferences under a key made from its
 * identifier, shows up to three of them as a preview tile, and opens a dialog with a drag-sortable
 * list when tapped. The view, the dialog listeners and the list adapter all read and change the
 * same launchitems list, so a reorder or removal in the dialog also changes the preview order.
 * updateFolderView batches changes, then writes the order back to preferences and refreshes the
 * preview icons. When removal leaves one item or none, the listener is asked to swap the folder
 * for a plain shortcut or to delete it. setup must be called with the identifier before any items
 * show.
 */
package se.dw.rocketlauncher.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.DragCallback;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.WidgetPersistance;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.LaunchItemView;

public class FolderContainerView extends LinearLayout {

    /**
     * Single list shared with the adapter and every dialog listener; init replaces it with the
     * list it is given rather than copying it.
     */
    private ArrayList<LaunchItem> launchitems;

    /**
     * Preview slots filled by updateRunnable from the first three items; null until init inflates
     * the tile.
     */
    private LaunchItemView icon1;
    private LaunchItemView icon2;
    private LaunchItemView icon3;
    private LaunchItemView bg;

    private TextView name;
    private WidgetListener listener;
    private Handler handler = new Handler();

    private final String TAG = "FolderContainerView";
    /**
     * Folder dialog currently or last shown; removeLaunchItem dismisses it when the folder is
     * about to collapse.
     */
    AlertDialog dialog = null;
    /**
     * Suffix of the preferences key "foldercontainerview-" + identifier, so each folder must have
     * a distinct identifier.
     */
    private String identifier = "";
    boolean pressing;

    public FolderContainerView(Context context) {
        super(context);
        launchitems = new ArrayList<>();
        pressing = false;
    }

    public FolderContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        launchitems = new ArrayList<>();
        pressing = false;
    }

    public FolderContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        launchitems = new ArrayList<>();
        pressing = false;
    }

    /**
     * Loads stored items and builds the tile. If nothing is stored yet, it tries exactly once more
     * after 500 ms; if that retry is still empty, init asks the listener to delete the folder.
     */
    public void setup(String identifier) {
        setIdentifier(identifier);
        launchitems = getLaunchItemsForFolder();
        if(launchitems.size()>0) {
            init(launchitems);
        } else if(launchitems.size()==0) {
            //Nothing stored yet, try loading again after a short delay
            if(handler !=null) handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchitems = getLaunchItemsForFolder();
                    init(launchitems);
                }
            }, 500l);
        }
    }

    /**
     * Splits the stored string on ";;" and resolves each id, for example "a;;b" gives ids "a" and
     * "b". Ids that resolve to null are dropped silently, and a missing key yields an empty list.
     */
    private ArrayList<LaunchItem> getLaunchItemsForFolder() {
        final ArrayList<LaunchItem> items = new ArrayList<>();
        String dbid = App.get().getSharedPreferences().getString("foldercontainerview-" + getIdentifier(), null);
        if (dbid != null) {
            //Stored identifiers of the launch items in this folder, separated by ";;"
            String[] dbids = dbid.split(";;");

            for (String id : dbids) {
                LaunchItem item = LaunchItem.getLaunchItemForIdentifier(getContext(), id);
                if (item != null) items.add(item);
            }
        }
        return items;
    }

    /**
     * Ignores null and items already present, which keeps the folder free of duplicates by equals.
     */
    public void addLaunchItem(LaunchItem item) {
        if(!launchitems.contains(item) && item != null) {
            launchitems.add(item);
            updateFolderView();
        }
    }

    /**
     * Stays a folder only while more than one item remains. With one left, the dialog is closed
     * and the listener replaces the folder with that item; with none, the folder deletes itself.
     * With no listener attached, the collapse step does nothing.
     */
    final void removeLaunchItem(LaunchItem item) {
        launchitems.remove(item);
        if(launchitems.size() > 1) {
            updateFolderView();
        } else {
            if(dialog!=null && dialog.isShowing())
                dialog.dismiss();

            if(listener!=null) {
                if(launchitems.size()>0) {
                    listener.replaceFolderWithShortcut(launchitems.get(0));
                } else {
                    listener.deleteSelf();
                }
            }
        }
    }

    /**
     * Rebuilds the view tree from scratch, so calling it again throws away the old tile and its
     * listeners. It ends with updateFolderView, which fills the preview icons.
     */
    private void init(final ArrayList<LaunchItem> launchitems2) {
        removeAllViews();
        this.launchitems = launchitems2;

        //No launchitems, the folder removes itself
        if (launchitems2 == null || launchitems2.isEmpty()) {
            if (listener != null) {
                listener.deleteSelf();
            }
            return;
        }

        setOrientation(HORIZONTAL);

        // The tile is sized to one desktop cell.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.folder_item, null);
        view.setLayoutParams(new LayoutParams(App.cellWidth, App.cellHeight));

        icon1 = (LaunchItemView) view.findViewById(R.id.icon1);
        icon2 = (LaunchItemView) view.findViewById(R.id.icon2);
        icon3 = (LaunchItemView) view.findViewById(R.id.icon3);
        bg = (LaunchItemView) view.findViewById(R.id.background);
        bg.setupAsFolder(true);
        name = (TextView) view.findViewById(R.id.name);
        name.setText("");

        addView(view);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_fast);
                v.startAnimation(animation);
                final FolderItemAdapter adapter = new FolderItemAdapter(getContext());

                final DragSortListView list = new DragSortListView(getContext(), null);
                list.setAdapter(adapter);

                // Reorders in memory only; the new order is saved later through the dismiss
                // listener's updateFolderView.
                list.setDropListener(new DragSortListView.DropListener() {
                    @Override
                    public void drop(final int from, final int to) {
                        final LaunchItem item = launchitems.remove(from);
                        launchitems.add(to, item);
                        adapter.notifyDataSetChanged();
                    }
                });

                // removeLaunchItem may close this dialog and collapse the folder when one item or
                // fewer remains.
                list.setRemoveListener(new DragSortListView.RemoveListener() {
                    @Override
                    public void remove(final int which) {
                        Log.d(TAG, "Remove " + which);
                        removeLaunchItem(launchitems.get(which));
                        adapter.notifyDataSetChanged();
                    }
                });

                final DragSortController controller = new DragSortController(list);
                controller.setDragHandleId(R.id.draghandle);
                // Locking the desktop turns off both drag-to-remove and sorting in the list.
                controller.setRemoveEnabled(!Settings.getLockDesktop());
                controller.setSortEnabled(!Settings.getLockDesktop());
                controller.setDragInitMode(DragSortController.ON_DRAG);

                list.setFloatViewManager(controller);
                list.setOnTouchListener(controller);
                list.setDragEnabled(true);

                final int theme = Settings.getDialogTheme();
                dialog = new AlertDialog.Builder(getContext(), theme)
                        .setView(list)
                        .create();

                // Every way the dialog closes ends in a save of the current order and a preview
                // refresh.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        updateFolderView();
                    }
                });

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                        // Launches the tapped entry; dismissing afterwards triggers the save
                        // through the dismiss listener.
                        launchitems.get(i).onClick(App.get().getMain(), 0);
                        dialog.dismiss();
                    }
                });

                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                        final LaunchItem item = launchitems.get(i);
                        // With the desktop unlocked and shortcut drag enabled, a long press drags
                        // the entry out as a new shortcut. Otherwise the long press goes to the
                        // item's own handler.
                        if (!Settings.getLockDesktop() && Settings.dragndropShortcutsEnabled()) {
                            // Drags the entry out of the folder onto a desktop page.
                            final ShortcutContainerInfo info = new ShortcutContainerInfo();
                            info.setupHostView(App.get().getMain());
                            info.getHostView().setLaunchItem(item);
                            App.get().getMain().dragCreateAllDroptargets(info, view, new DragCallback() {

                                @Override
                                public void onDelete(final boolean deleteZone) {
                                    // Dropping on a delete target removes the entry from this
                                    // folder only.
                                    removeLaunchItem(item);
                                    Utilities.showSnackbar(R.string.shortcut_uninstalled);
                                }

                                @Override
                                public boolean onMove(final int screen, final int x, final int y) {
                                    // Places the new shortcut at the drop cell, saves it for that
                                    // screen and attaches it to that screen's page. The item is
                                    // not removed from the folder here.
                                    info.x = x;
                                    info.y = y;

                                    WidgetPersistance.addDesktopAppWidget(screen, info);
                                    App.get().getWidgetFragment(screen).attachWidget(info);
                                    return false;
                                }

                                @Override
                                public void onDetails() {

                                }

                                @Override
                                public void onDragStart(final View view) {

                                }

                                @Override
                                public void onDragEnd(final View view) {

                                }
                            });
                            Utilities.vibrate(25);
                            // Closed once the drag has started (Main starts it 150 ms after
                            // dragCreateAllDroptargets), since the dragged row lives in the dialog.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 300);
                            // Clears the global reference to the open folder dialog right away,
                            // even though the dialog itself closes 300 ms later.
                            App.dialogActiveFolder = null;
                            return true;
                        }
                        item.onLongClick(App.get().getMain(), 0);

                        Utilities.vibrate(25);

                        dialog.dismiss();
                        App.dialogActiveFolder = null;

                        return true;
                    }
                });

                dialog.show();
                // Published globally so other code can find the open folder dialog.
                App.dialogActiveFolder = dialog;

                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.TOP;

                // Vertical margin as a fraction of the screen: the tile's top position plus one
                // row, since cellHeight/(cellCountY*cellHeight) reduces to 1/cellCountY. For
                // example, getY 400 on a 2000 px screen with 5 rows gives 0.2 + 0.2 = 0.4, so the
                // dialog opens one row below the tile.
                float margin = (getY()/(float)App.screenHeight)+((float)App.cellHeight/((float)App.cellCountY*(float)App.cellHeight));

                // A negative result falls back to one row's fraction; anything above 1 is clamped
                // to 1.
                if(margin < 0) margin = (float)App.cellHeight/((float)App.cellCountY*(float)App.cellHeight);
                if(margin > 1) margin = 1;

                wlp.verticalMargin = margin;

                window.setAttributes(wlp);
            }
        });

        // Long press on the tile: with the desktop locked it launches the first item instead of
        // starting an edit. Otherwise it hands the folder to the listener.
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {

                if(Settings.getLockDesktop()) {
                    launchitems.get(0).onClick(App.get().getMain(), 0);
                    return true;
                }

                if(listener!=null) listener.onLongpress(FolderContainerView.this);
                return true;
            }
        });

        // Same behaviour for presses that land on the container itself rather than on the inflated
        // tile.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {

                if(Settings.getLockDesktop()) {
                    launchitems.get(0).onClick(App.get().getMain(), 0);
                    return true;
                }

                if(listener!=null) listener.onLongpress(FolderContainerView.this);
                return true;
            }
        });

        updateFolderView();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public ArrayList<LaunchItem> getLaunchItems() {
        return launchitems;
    }

    public void setCustomWidgetListener(final WidgetListener l) {
        listener = l;
    }

    /**
     * Removing the pending callback before posting collapses calls made within 25 ms into a single
     * run.
     */
    public void updateFolderView() {
        //Debounced: stores the item order and refreshes the preview icons
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 25);
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty folder clears its stored key and leaves the preview icons untouched.
            if(launchitems.size()==0) {
                App.get().getSharedPreferences().edit().putString("foldercontainerview-" + getIdentifier(), null).apply();
                return;
            }

            // Builds "id1;;id2" with duplicates skipped. Prefixing ";;" lets the search match
            // whole ids only: for items a, b, a the text becomes "a;;b;;", the second a is found
            // as ";;a;;" and skipped, and trimming gives "a;;b".
            String identifiers = "";
            for(int i=0; i<launchitems.size(); i++) {
                LaunchItem item = launchitems.get(i);
                if(item==null) continue;
                if(!(";;" + identifiers).contains(";;" + item.getIdentifier() + ";;"))
                    identifiers += item.getIdentifier()+";;";
            }

            //Strip trailing ";;"
            if(identifiers.length()>2) identifiers=identifiers.substring(0, identifiers.length()-2);

            // Written with commit, so the order is on disk before the preview updates.
            App.get().getSharedPreferences().edit().putString("foldercontainerview-" + getIdentifier(), identifiers).commit();

            // Icons missing means the tile was never built; init builds it and queues another
            // update.
            if (icon1 == null || icon2 == null || icon3 == null) {
                init(launchitems);
            }

            // Slots beyond the item count are cleared with null so stale icons from earlier
            // contents do not remain.
            if (launchitems.size() == 1) {
                icon1.setup(launchitems.get(0));
                icon2.setup(null);
                icon3.setup(null);
            } else if (launchitems.size() == 2) {
                icon1.setup(launchitems.get(0));
                icon2.setup(launchitems.get(1));
                icon3.setup(null);
            } else if (launchitems.size() > 2) {
                icon1.setup(launchitems.get(0));
                icon2.setup(launchitems.get(1));
                icon3.setup(launchitems.get(2));
            } else {
                icon1.setup(null);
                icon2.setup(null);
                icon3.setup(null);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking the action ignores the pointer-index bits, so multi-touch events are classed
        // correctly. pressing stays true from the first down until an up or cancel.
        switch (ev.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                pressing = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressing = false;
                break;
        }
        // Only tracks state; the decision to intercept is left to LinearLayout.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Reapplies folder styling to the background, for example after a theme change.
     */
    public void updateColors() {
        if(bg != null) {
            bg.setupAsFolder(true);
        }
    }

    /**
     * Adapter over the shared launchitems list, so calling notifyDataSetChanged after changing
     * that list is enough to refresh the dialog.
     */
    private class FolderItemAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView title;
            LaunchItemView icon;
            public View draghandle;
        }

        final Context cxt;

        public FolderItemAdapter(final Context c) {
            cxt = c;
        }

        @Override
        public int getCount() {
            return launchitems.size();
        }

        @Override
        public LaunchItem getItem(final int i) {
            return launchitems.get(i);
        }

        /**
         * Row ids come from each item's hashCode. hasStableIds lets the list keep rows tied to
         * items while they move.
         */
        @Override
        public long getItemId(final int i) {
            return getItem(i).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int i, final View view, final ViewGroup viewGroup) {
            // Recycled rows keep their ViewHolder in the tag, so the view lookups run only when a
            // row is first inflated.
            View v = view;
            if (v == null) {
                v = LayoutInflater.from(cxt).inflate(R.layout.list_item_compact_w_launchitem, viewGroup, false);
                final ViewHolder holder = new ViewHolder();
                holder.title= (TextView) v.findViewById(R.id.name);
                holder.icon = (LaunchItemView) v.findViewById(R.id.icon);
                holder.draghandle = v.findViewById(R.id.draghandle);
                v.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) v.getTag();
            final LaunchItem item = getItem(i);

            final int colorLightMode = Color.parseColor("#444444");
            final int colorDarkMode = Color.parseColor("#dddddd");

            // Title colour follows the dark-theme setting: light grey in dark mode, dark grey
            // otherwise.
            final int titleColor = Settings.getThemeDark()? colorDarkMode : colorLightMode;

            holder.title.setText("" + item.getTitle());
            holder.title.setTextColor(titleColor);
            holder.icon.setup(item);

            // Drag handles show only while the desktop is unlocked, matching the controller's sort
            // and remove switches.
            if(!Settings.getLockDesktop())
                holder.draghandle.setVisibility(View.VISIBLE);
            else
                holder.draghandle.setVisibility(View.GONE);

            return v;
        }
    }
}
