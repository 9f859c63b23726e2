/*
 * Shows an overlay on a home-screen cell grid that lets the user resize an item by dragging four
 * edge handles. setup() reads the host view's bounds and draws tiles on free cells, a square over
 * the item and the handles. Each handle drag runs resizeSquare(), which redraws the square, then
 * resizeWidget(), which rounds it to cells. A box the container accepts moves the host view and is
 * saved; a rejected one makes resetHandles() snap back. Inactivity, a touch outside the square or
 * touchOutside() posts ResizeCallback.onDone. setContainerMargins() must precede setup(), and
 * setup() any touch.
 */
package se.dw.rocketlauncher.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.fragment.WidgetFragment;
import se.dw.rocketlauncher.persistance.WidgetPersistance;
import se.dw.rocketlauncher.settings.Settings;

public class ResizeView extends FrameLayout {
    /** Must be set to call back when done */
    private ResizeCallback listener = null;
    /** Time out after which we will exit the resize frame */
    private long delay = 2000;
    /** This keeps the reference to the timer so it can be reset/canceled when needed */
    private Timer timer = null;
    /** Container margins, set by outside container */
    private int marginLeft = 0, marginTop = 0;
    /** The actual resize layout square */
    private ImageView background;
    /** Resize handles */
    private ImageView handle_left, handle_right, handle_top, handle_bot;
    /** Keeping track of the last, actual "hosted" position */
    private WidgetPosition firstPosition = null, lastPosition = null;
    /** Dimensions of the info item (widget/shortcut) */
    private int infoWidth, infoHeight, infoLeft, infoTop;
    /** The widget itself */
    private final ItemInfo info;
    /** Last rounded cell values, used to skip redundant updates */
    private float lastCellH, lastCellW, lastCellX, lastCellY;
    /** Handler for posting work to the UI thread */
    private Handler handler;
    
    private static final String TAG = "ResizeView";
    
    /**
     * Drags the top handle vertically. The MOVE and UP cases have no break, so a move applies the
     * finger's delta and updates prevY, then runs the edge and minimum-height clamps, then reaches
     * the DOWN clause; every event ends with resizeSquare().
     */
    private final OnTouchListener dragTouchListenerTop = new OnTouchListener() {
        // Raw screen Y of the last event seen by this handle.
        int prevY = 0;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetTimer();
            printWidgetSize();
            LayoutParams rlp = (LayoutParams) v.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Raw coordinates are used because event.getY() is relative to the handle,
                    // which this line moves.
                    rlp.topMargin += (int) event.getRawY() - prevY;
                    prevY = (int) event.getRawY();
                    v.setLayoutParams(rlp);
                case MotionEvent.ACTION_UP:
                    // Gap between the two vertical handles' top margins, i.e. the square height
                    // the pending layout will produce.
                    int handleGapV = ((LayoutParams) handle_bot.getLayoutParams()).topMargin
                            - ((LayoutParams) handle_top.getLayoutParams()).topMargin;
                    // getTop() still reflects the last completed layout, so this checks where the
                    // handle was drawn, not the margin just set. Example: marginTop 80 gives a
                    // limit of 20, so a handle laid out at 12 is pinned to a top margin of 20.
                    if (handle_top.getTop() < marginTop / 4) {
                        // Above the top edge
                        rlp.topMargin = marginTop / 4;
                        v.setLayoutParams(rlp);
                    } else if (handleGapV < App.cellHeight) {
                        // H too small
                        rlp.topMargin = ((LayoutParams) handle_bot.getLayoutParams()).topMargin - App.cellHeight;
                        // Example: a bottom handle margin of 500 and cellHeight 120 put this
                        // handle's margin at 380, keeping the square at least one cell tall.
                        v.setLayoutParams(rlp);
                    } else {
                        // After a move, prevY already equals the current raw Y, so this adds
                        // nothing; on ACTION_UP it applies the final finger delta.
                        rlp.topMargin += (int) event.getRawY() - prevY;
                        v.setLayoutParams(rlp);
                    }
                case MotionEvent.ACTION_DOWN:
                    // Reached on DOWN and, through fall-through, on every MOVE and UP, so prevY
                    // always holds the latest raw Y.
                    prevY = (int) event.getRawY();
                    rlp.bottomMargin = v.getHeight() * -2;
                    v.setLayoutParams(rlp);
                    break;
                default:
                    break;
            }
            // Recomputes the square from all four handles, which may resize and save the item or
            // snap the handles back.
            resizeSquare();
            return true;
        }
    };
    /**
     * Same scheme as the top handle listener, for the bottom handle: the limit is the bottom of
     * the grid and the minimum-height clamp pushes this handle down instead of the other up.
     */
    private final OnTouchListener dragTouchListenerBot = new OnTouchListener() {
        int prevY = 0;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetTimer();
            printWidgetSize();
            LayoutParams rlp = (LayoutParams) v.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    rlp.topMargin += (int) event.getRawY() - prevY;
                    prevY = (int) event.getRawY();
                    v.setLayoutParams(rlp);
                case MotionEvent.ACTION_UP:
                    int handleGapV = ((LayoutParams) handle_bot.getLayoutParams()).topMargin
                            - ((LayoutParams) handle_top.getLayoutParams()).topMargin;
                    // Example: marginTop 80, cellHeight 120 and 5 rows give a limit of 20 + 600 =
                    // 620.
                    if (handle_bot.getTop() > marginTop / 4 + (App.cellHeight * App.cellCountY)) {
                        // Below the bottom edge
                        rlp.topMargin = marginTop / 4 + (App.cellHeight * App.cellCountY);
                        v.setLayoutParams(rlp);
                    } else if (handleGapV < App.cellHeight) {
                        // H too small
                        rlp.topMargin = ((LayoutParams) handle_top.getLayoutParams()).topMargin + App.cellHeight;
                        // Keeps the bottom handle one cell below the top one.
                        v.setLayoutParams(rlp);
                    } else {
                        rlp.topMargin += (int) event.getRawY() - prevY;
                        v.setLayoutParams(rlp);
                    }
                case MotionEvent.ACTION_DOWN:
                    prevY = (int) event.getRawY();
                    rlp.bottomMargin = v.getHeight() * -2;
                    v.setLayoutParams(rlp);
                    break;
                default:
                    break;
            }
            resizeSquare();
            return true;
        }
    };
    /**
     * Same scheme on the X axis for the left handle, with leftMargin, getRawX() and cellWidth in
     * place of the vertical values.
     */
    private final OnTouchListener dragTouchListenerLeft = new OnTouchListener() {
        int prevX = 0;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetTimer();
            printWidgetSize();
            LayoutParams rlp = (LayoutParams) v.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    rlp.leftMargin += (int) event.getRawX() - prevX;
                    prevX = (int) event.getRawX();
                    v.setLayoutParams(rlp);
                case MotionEvent.ACTION_UP:
                    int handleGapH = ((LayoutParams) handle_right.getLayoutParams()).leftMargin
                            - ((LayoutParams) handle_left.getLayoutParams()).leftMargin;
                    // Example: marginLeft 40 gives a left limit of 10 pixels.
                    if (handle_left.getLeft() < marginLeft / 4) {
                        // Past the left edge
                        rlp.leftMargin = marginLeft / 4;
                        v.setLayoutParams(rlp);
                    } else if (handleGapH < App.cellWidth) {
                        // W too small
                        rlp.leftMargin = ((LayoutParams) handle_right.getLayoutParams()).leftMargin - App.cellWidth;
                        // Example: a right handle margin of 600 and cellWidth 150 put this handle
                        // at 450 when the gap drops below one cell.
                        v.setLayoutParams(rlp);
                    } else {
                        rlp.leftMargin += (int) event.getRawX() - prevX;
                        v.setLayoutParams(rlp);
                    }
                case MotionEvent.ACTION_DOWN:
                    prevX = (int) event.getRawX();
                    rlp.rightMargin = v.getWidth() * -2;
                    v.setLayoutParams(rlp);
                    break;
                default:
                    break;
            }
            resizeSquare();
            return true;
        }
    };
    /**
     * Right-handle counterpart of the left listener, limited by the grid's right edge.
     */
    private final OnTouchListener dragTouchListenerRight = new OnTouchListener() {
        int prevX = 0;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            resetTimer();
            printWidgetSize();
            LayoutParams rlp = (LayoutParams) v.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    rlp.leftMargin += (int) event.getRawX() - prevX;
                    prevX = (int) event.getRawX();
                    v.setLayoutParams(rlp);
                case MotionEvent.ACTION_UP:
                    int handleGapH = ((LayoutParams) handle_right.getLayoutParams()).leftMargin
                            - ((LayoutParams) handle_left.getLayoutParams()).leftMargin;
                    // The grid's right edge: a quarter of marginLeft plus cellWidth times the
                    // column count.
                    if (handle_right.getLeft() > marginLeft / 4 + (App.cellWidth * App.cellCountX)) {
                        // Past the right edge
                        rlp.leftMargin = marginLeft / 4 + (App.cellWidth * App.cellCountX);
                        v.setLayoutParams(rlp);
                    }
                    // This is a separate if, not an else branch, so after the edge clamp the
                    // minimum-width check still runs and either resets leftMargin to one cell
                    // right of the left handle or adds the pending delta.
                    if (handleGapH < App.cellWidth) {
                        // W too small
                        rlp.leftMargin = ((LayoutParams) handle_left.getLayoutParams()).leftMargin + App.cellWidth;
                        v.setLayoutParams(rlp);
                    } else {
                        rlp.leftMargin += (int) event.getRawX() - prevX;
                        v.setLayoutParams(rlp);
                    }
                case MotionEvent.ACTION_DOWN:
                    prevX = (int) event.getRawX();
                    rlp.rightMargin = v.getWidth() * -2;
                    v.setLayoutParams(rlp);
                    break;
                default:
                    break;
            }
            resizeSquare();
            return true;
        }
    };
    
    /**
     * Only stores the item; no child views exist until setup() runs.
     */
    public ResizeView(Context context, ItemInfo info) {
        super(context);
        this.info = info;
    }
    
    /**
     * Builds the overlay from the item's current host view, so that view should already be laid
     * out and the container margins set; it ends by starting the inactivity timer.
     */
    public void setup() {
        handler = new Handler();
        
        // With every transition type disabled, adding children and the handles' frequent layout
        // changes happen without animation.
        LayoutTransition mTransition = new LayoutTransition();
        mTransition.disableTransitionType(LayoutTransition.APPEARING);
        mTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        mTransition.disableTransitionType(LayoutTransition.CHANGING);
        mTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        mTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        setLayoutTransition(mTransition);
        
        // The host view's position is relative to its container, so the container margins shift it
        // into this view's coordinates.
        infoWidth = info.getHostView().getWidth();
        infoHeight = info.getHostView().getHeight();
        infoLeft = info.getHostView().getLeft() + marginLeft;
        infoTop = info.getHostView().getTop() + marginTop;
        firstPosition = new WidgetPosition(infoLeft, infoTop, infoWidth, infoHeight);
        firstPosition.cellX = info.x;
        firstPosition.cellY = info.y;
        firstPosition.cellW = info.width;
        firstPosition.cellH = info.height;
        
        // Reaches the container of the item's screen through its WidgetFragment; the container
        // reports which cells are occupied.
        WidgetContainerLayout container = ((WidgetFragment) App.get().getMain().getWidgetScreen(info.screen)).getWidgetContainer();
        for (int y = 0; y < App.cellCountY; y++) {
            for (int x = 0; x < App.cellCountX; x++) {
                if (container.isOccupied(x, y))
                    continue;
                // Each free cell gets a tile 5dp larger than a cell, shifted 3dp left and 2dp up
                // from its grid origin; occupied cells get none.
                View cell = new View(getContext());
                cell.setBackgroundResource(R.drawable.default_widget_preview_holo);
                FrameLayout.LayoutParams rlp = new LayoutParams(App.cellWidth + Utilities.dpToPx(5), App.cellHeight + Utilities.dpToPx(5));
                rlp.setMargins(x * App.cellWidth + marginLeft - Utilities.dpToPx(3), y * App.cellHeight + marginTop - Utilities.dpToPx(2), 0, 0);
                addView(cell, rlp);
            }
        }
        
        // Added after the tiles, so it draws above them; the handles added next draw above the
        // square.
        background = new ImageView(getContext());
        background.setImageResource(R.drawable.shape_resize_square);
        LayoutParams rlp = new LayoutParams(infoWidth, infoHeight);
        rlp.setMargins(infoLeft, infoTop, 0, 0);
        addView(background, rlp);
        
        // Each handle is a 30dp square with 10dp padding, placed 15dp (half its size) left of and
        // above an edge midpoint so its centre sits on that midpoint.
        handle_left = new ImageView(getContext());
        handle_left.setImageResource(R.drawable.shape_resize_circle);
        FrameLayout.LayoutParams rlp1 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
        handle_left.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
        rlp1.setMargins(infoLeft - Utilities.dpToPx(15), infoTop + infoHeight / 2 - Utilities.dpToPx(15), 0, 0);
        addView(handle_left, rlp1);
        
        handle_right = new ImageView(getContext());
        handle_right.setImageResource(R.drawable.shape_resize_circle);
        FrameLayout.LayoutParams rlp2 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
        handle_right.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
        rlp2.setMargins(infoLeft + infoWidth - Utilities.dpToPx(15), infoTop + infoHeight / 2 - Utilities.dpToPx(15), 0, 0);
        addView(handle_right, rlp2);
        
        handle_top = new ImageView(getContext());
        handle_top.setImageResource(R.drawable.shape_resize_circle);
        FrameLayout.LayoutParams rlp3 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
        handle_top.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
        rlp3.setMargins(infoLeft + infoWidth / 2 - Utilities.dpToPx(15), infoTop - Utilities.dpToPx(15), 0, 0);
        addView(handle_top, rlp3);
        
        handle_bot = new ImageView(getContext());
        handle_bot.setImageResource(R.drawable.shape_resize_circle);
        FrameLayout.LayoutParams rlp4 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
        handle_bot.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
        rlp4.setMargins(infoLeft + infoWidth / 2 - Utilities.dpToPx(15), infoTop + infoHeight - Utilities.dpToPx(15), 0, 0);
        addView(handle_bot, rlp4);
        
        handle_left.setOnTouchListener(dragTouchListenerLeft);
        handle_right.setOnTouchListener(dragTouchListenerRight);
        handle_top.setOnTouchListener(dragTouchListenerTop);
        handle_bot.setOnTouchListener(dragTouchListenerBot);
        
        // With this setting on, any app widget is made resizable in both directions by writing the
        // flags on the item itself.
        if (info instanceof LauncherAppWidgetInfo && Settings.resizeAllWidgets()) {
            info.resizeable = true;
            info.resizeableHorizontal = true;
        }
        
        // resizeable governs the vertical handles and resizeableHorizontal the horizontal ones; a
        // hidden handle also loses its listener.
        if (!info.resizeable) {
            handle_bot.setVisibility(View.INVISIBLE);
            handle_top.setVisibility(View.INVISIBLE);
            handle_bot.setOnTouchListener(null);
            handle_top.setOnTouchListener(null);
        }
        if (!info.resizeableHorizontal) {
            handle_left.setVisibility(View.INVISIBLE);
            handle_right.setVisibility(View.INVISIBLE);
            handle_left.setOnTouchListener(null);
            handle_right.setOnTouchListener(null);
        }
        // With neither direction allowed the square is hidden too, and the 50 ms delay used by the
        // timer below closes the overlay almost at once after the snackbar.
        if (!info.resizeableHorizontal && !info.resizeable) {
            background.setVisibility(View.INVISIBLE);
            handle_left.setVisibility(View.INVISIBLE);
            handle_right.setVisibility(View.INVISIBLE);
            handle_bot.setVisibility(View.INVISIBLE);
            handle_top.setVisibility(View.INVISIBLE);
            delay = 50;
            Utilities.showSnackbar(R.string.widget_notresizeable);
        }
        
        // Starts the inactivity countdown using the delay chosen above.
        resetTimer();
    }
    
    /**
     * Snaps the handles and square back to a box the container accepted, converting its cells to
     * pixels. Example: cellX 1, cellW 2, cellWidth 100 and marginLeft 20 give a left edge at 120
     * and a width of 200, so the left handle's margin is 120 minus 15dp and the right one's 320
     * minus 15dp.
     */
    private final Runnable resetHandlesRunnable = new Runnable() {
        @Override
        public void run() {
            // Fall back to the initial position if nothing has been saved yet
            final WidgetPosition pos;
            if (lastPosition != null) {
                pos = lastPosition;
                Log.i(TAG, "resetHandlesRunnable using lastPosition");
            } else {
                pos = firstPosition;
                Log.i(TAG, "resetHandlesRunnable using firstPosition");
            }
            // Detached while the handles jump back; they are reattached 200 ms later, and touches
            // on the handles in between go unhandled.
            handle_left.setOnTouchListener(null);
            handle_right.setOnTouchListener(null);
            handle_top.setOnTouchListener(null);
            handle_bot.setOnTouchListener(null);
            Log.i(TAG, "resetHandlesRunnable X" + pos.cellX + " Y" + pos.cellY + " H" + pos.cellH + " W" + pos.cellW);
            final int W = pos.cellW * App.cellWidth, H = pos.cellH * App.cellHeight;
            final int cellX = pos.cellX * App.cellWidth + marginLeft, cellY = pos.cellY * App.cellHeight + marginTop;
            
            FrameLayout.LayoutParams rlp3 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
            handle_top.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
            rlp3.setMargins(cellX + W / 2 - Utilities.dpToPx(15), cellY - Utilities.dpToPx(15), 0, 0);
            handle_top.setLayoutParams(rlp3);
            
            FrameLayout.LayoutParams rlp4 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
            handle_bot.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
            rlp4.setMargins(cellX + W / 2 - Utilities.dpToPx(15), cellY + H - Utilities.dpToPx(15), 0, 0);
            handle_bot.setLayoutParams(rlp4);
            
            FrameLayout.LayoutParams rlp1 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
            handle_left.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
            rlp1.setMargins(cellX - Utilities.dpToPx(15), cellY + H / 2 - Utilities.dpToPx(15), 0, 0);
            handle_left.setLayoutParams(rlp1);
            
            FrameLayout.LayoutParams rlp2 = new LayoutParams(Utilities.dpToPx(30), Utilities.dpToPx(30));
            handle_right.setPadding(Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10), Utilities.dpToPx(10));
            rlp2.setMargins(cellX + W - Utilities.dpToPx(15), cellY + H / 2 - Utilities.dpToPx(15), 0, 0);
            handle_right.setLayoutParams(rlp2);
            
            // Read from the margins just set, since the handles are laid out only later.
            final int squareHeight = rlp4.topMargin - rlp3.topMargin;
            final int squareWidth = rlp2.leftMargin - rlp1.leftMargin;
            final int squareLeft = rlp1.leftMargin + Utilities.dpToPx(15);
            final int squareTop = rlp3.topMargin + Utilities.dpToPx(15);
            final int NHEIGHT, NWIDTH;
            // Same one-cell minimum that resizeSquare() applies.
            if (squareHeight < App.cellHeight)
                NHEIGHT = App.cellHeight;
            else
                NHEIGHT = squareHeight;
            if (squareWidth < App.cellWidth)
                NWIDTH = App.cellWidth;
            else
                NWIDTH = squareWidth;
            background.getLayoutParams().width = NWIDTH;
            background.getLayoutParams().height = NHEIGHT;
            // Positioned with setX/setY, as resizeSquare() does, rather than with margins.
            background.setX(squareLeft);
            background.setY(squareTop);
            background.postInvalidate();
            
            // Restores the four drag listeners and redraws the square once the delay has passed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handle_left.setOnTouchListener(dragTouchListenerLeft);
                    handle_right.setOnTouchListener(dragTouchListenerRight);
                    handle_top.setOnTouchListener(dragTouchListenerTop);
                    handle_bot.setOnTouchListener(dragTouchListenerBot);
                    background.invalidate();
                }
            }, 200);
        }
    };
    
    /**
     * Removing any queued run first means several rejected boxes before the UI thread gets to it
     * produce a single snap-back.
     */
    private void resetHandles() {
        handler.removeCallbacks(resetHandlesRunnable);
        handler.post(resetHandlesRunnable);
    }
    
    /**
     * Receives touches the handles did not consume. Any touch restarts the timer; each event
     * outside the square's hit rectangle, every move included, posts its own onDone. Returning
     * true keeps the whole gesture in this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        resetTimer();
        Rect r = new Rect();
        background.getHitRect(r);
        if (!r.contains((int) event.getX(), (int) event.getY())) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lastPosition != null)
                            listener.onDone(lastPosition);
                        else
                            listener.onDone(null);
                    }
                });
            }
        }
        return true;
    }
    
    /**
     * Cancels any pending countdown and starts a fresh one, so onDone fires only after delay
     * milliseconds without touches on the handles or the overlay. The TimerTask runs on the
     * Timer's thread, so it only posts the callback to the handler.
     */
    private void resetTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastPosition != null)
                                listener.onDone(lastPosition);
                            else
                                listener.onDone(null);
                        }
                    });
                }
            }
        }, delay);
    }
    
    /**
     * Without a listener, timeouts and outside touches post nothing.
     */
    public void setCallback(ResizeCallback listener) {
        this.listener = listener;
    }
    
    /**
     * Ends the session at once; the timer is cancelled first so it cannot post another onDone
     * after this one.
     */
    public void touchOutside() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (lastPosition != null)
                        listener.onDone(lastPosition);
                    else
                        listener.onDone(null);
                }
            });
        }
    }
    
    /**
     * Must be called before setup(), which reads both values.
     */
    public void setContainerMargins(int left, int top) {
        marginLeft = left;
        marginTop = top;
    }
    
    private void printWidgetSize() {
    }
    
    /**
     * Converts the square's pixel box to cells by dividing by the cell size, clamps the size to
     * between one cell and the whole grid, and rounds each value.
     */
    private void resizeWidget() {
        int squareLeft = (int) background.getX();
        int squareTop = (int) background.getY();
        // getWidth() and getHeight() come from the last layout, so they can lag the width and
        // height just written to the layout params.
        int squareWidth = background.getWidth();
        int squareHeight = background.getHeight();
        
        float cellSquareX = (float) squareLeft / App.cellWidth;
        float cellSquareY = (float) squareTop / App.cellHeight;
        float cellSquareW = (float) squareWidth / App.cellWidth;
        float cellSquareH = (float) squareHeight / App.cellHeight;
        // prevent the widget from having not even 1 row/column
        if (cellSquareW < 1)
            cellSquareW = 1;
        if (cellSquareH < 1)
            cellSquareH = 1;
        
        // prevent the widget from being larger than our container
        if (cellSquareW > App.cellCountX)
            cellSquareW = App.cellCountX;
        if (cellSquareH > App.cellCountY)
            cellSquareH = App.cellCountY;
        
        // round the values
        float rX, rY, rW, rH;
        // Math.round rounds halves up: a 250-pixel-wide square with cellWidth 100 is 2.5 cells and
        // becomes 3.
        rW = Math.round(cellSquareW);
        rH = Math.round(cellSquareH);
        rX = Math.round(cellSquareX);
        rY = Math.round(cellSquareY);
        // When pulling from the left/top handle the rounded size may push the widget
        // past its edge; in that case move the origin back one cell
        if (rW * App.cellWidth > squareWidth) {
            // Example: squareLeft 60 and width 250 with cellWidth 100 give rX 1 and rW 3; 300 >
            // 250 and 60 < 100, so rX becomes 0 and the box spans cells 0 to 2.
            if (squareLeft < rX * App.cellWidth) {
                rX -= 1;
            }
        }
        if (rH * App.cellHeight > squareHeight) {
            if (squareTop < rY * App.cellHeight) {
                rY -= 1;
            }
        }
        
        // Only a change in the rounded box does anything; the lastCell values are updated even
        // when the box does not fit, so a rejected box triggers one snap-back, not one per touch
        // event.
        if (rX != lastCellX || rY != lastCellY || rW != lastCellW || rH != lastCellH) {
            lastCellH = rH;
            lastCellW = rW;
            lastCellX = rX;
            lastCellY = rY;
            final int x = (int) rX, y = (int) rY;
            final int w = (int) rW, h = (int) rH;
            // On success the host view moves after a 100 ms debounce, the item's cell fields are
            // written and saved through WidgetPersistance, and lastPosition records
            // resizeSquare()'s pixel box with these cells.
            if (checkIfFits(x, y, w, h)) {
                Log.i(TAG, "Will fit, saving position and resizing widget");
                startResizeRunnable(x, y, w, h);
                info.x = x;
                info.y = y;
                info.width = w;
                info.height = h;
                WidgetPersistance.updateDesktopAppWidget(info.screen, info);
                lastPosition = new WidgetPosition(infoLeft, infoTop, infoWidth, infoHeight);
                lastPosition.cellX = x;
                lastPosition.cellY = y;
                lastPosition.cellW = w;
                lastPosition.cellH = h;
            } else {
                Log.i(TAG, "Will not fit, scheduling resetHandles");
                // Returns the handles to lastPosition, or to firstPosition when nothing has been
                // saved yet.
                resetHandles();
            }
        }
    }
    
    /**
     * Kept apart from the inactivity timer so a resize debounce and the session timeout never
     * cancel each other.
     */
    private Timer resizeTimer = null;
    
    /**
     * Debounces host-view updates: each call cancels the pending one, so only a box that stays
     * unchanged for 100 ms is applied, and the Timer task posts the work to the UI thread.
     */
    private void startResizeRunnable(final int x, final int y, final int w, final int h) {
        if (resizeTimer != null) {
            resizeTimer.cancel();
            resizeTimer = null;
        }
        resizeTimer = new Timer();
        resizeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Position is set through setX/setY; width and height are written into the
                        // host view's existing layout params object.
                        info.getHostView().setX(x * App.cellWidth);
                        info.getHostView().setY(y * App.cellHeight + marginTop);
                        info.getHostView().getLayoutParams().width = w * App.cellWidth;
                        info.getHostView().getLayoutParams().height = h * App.cellHeight;
                    }
                });
            }
        }, 100);
    }
    
    /**
     * Builds a throwaway item with the target cells and no host view and asks the container for
     * resize places; the box fits only when a returned place starts exactly at x, y, so an empty
     * result means it does not fit.
     */
    private boolean checkIfFits(int x, int y, int w, int h) {
        ItemInfo fakeIt = new ItemInfo() {
            
            @Override
            public View getHostView() {
                return null;
            }
            
            @Override
            public void setHostView(View hostView) {
            }
        };
        fakeIt.x = x;
        fakeIt.y = y;
        fakeIt.width = w;
        fakeIt.height = h;
        // if we have the exact suggestion that means we fit, if not we can't/wont fit
        for (int[] pos : ((WidgetFragment) App.get().getMain().getWidgetScreen(info.screen)).getWidgetContainer().getResizePlacesForItemInfo(fakeIt)) {
            if (pos[0] == x && pos[1] == y)
                return true;
        }
        return false;
    }
    
    /**
     * Derives the square from the handles' last laid-out positions: height is the bottom handle's
     * top minus the top handle's top, width likewise from right and left, and the 15dp half-handle
     * offset turns a handle's corner into the edge it marks. Each side is at least one cell.
     */
    private void resizeSquare() {
        final int squareHeight = handle_bot.getTop() - handle_top.getTop();
        final int squareWidth = handle_right.getLeft() - handle_left.getLeft();
        final int squareLeft = handle_left.getLeft() + Utilities.dpToPx(15);
        final int squareTop = handle_top.getTop() + Utilities.dpToPx(15);
        final int NHEIGHT, NWIDTH;
        if (squareHeight < App.cellHeight)
            NHEIGHT = App.cellHeight;
        else
            NHEIGHT = squareHeight;
        if (squareWidth < App.cellWidth)
            NWIDTH = App.cellWidth;
        else
            NWIDTH = squareWidth;
        
        // Recentres the top and bottom handles between left and right, and the side handles
        // between top and bottom, using setX/setY so their margins are left as they are.
        handle_top.setX(handle_left.getLeft() + (handle_right.getLeft() - handle_left.getLeft()) / 2);
        handle_bot.setX(handle_left.getLeft() + (handle_right.getLeft() - handle_left.getLeft()) / 2);
        handle_left.setY(handle_top.getTop() + (handle_bot.getTop() - handle_top.getTop()) / 2);
        handle_right.setY(handle_top.getTop() + (handle_bot.getTop() - handle_top.getTop()) / 2);
        background.getLayoutParams().width = NWIDTH;
        background.getLayoutParams().height = NHEIGHT;
        background.setX(squareLeft);
        background.setY(squareTop);
        // These become the pixel box stored in lastPosition if resizeWidget() accepts the rounded
        // box.
        infoHeight = NHEIGHT;
        infoWidth = NWIDTH;
        infoLeft = squareLeft;
        infoTop = squareTop;
        resizeWidget();
    }
    
    /**
     * x, y, w and h are pixels in this view's coordinates, container margins included; each
     * creator fills in the cell fields after construction.
     */
    public class WidgetPosition {
        public final int x, y, w, h;
        /** Position in logical 'cells' */
        public int cellX, cellY, cellW, cellH;
        
        public WidgetPosition(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
    
    /**
     * onDone runs on the handler's thread with lastPosition, or null when no resize was accepted;
     * nothing here stops further calls after the first, so the timer and outside touches can each
     * deliver one.
     */
    public interface ResizeCallback {
        void onDone(final WidgetPosition pos);
    }
}
