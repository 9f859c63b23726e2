/*
 * Shows a T9-style dial pad: each digit press adds to a visible number field and to a list of
 * character-class bodies. After each change, that list is rebuilt into a regular expression. The
 * expression is stored through App.get().setFilter and passed to the registered OnDialPadListener
 * with the typed text. Each digit's class holds the digit plus the lowercase letters mapped to
 * that key, so one pattern accepts either the digit or one of its letters at each position. Long
 * presses trigger speed dial, a plus sign or long-press callbacks, and the number field offers
 * copy and paste. A gesture detector intercepts touches and forwards horizontal and downward
 * flings to the main activity, while setFirstItem restyles the launch key for the best match.
 */
package se.dw.rocketlauncher.dialpad;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Config;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.CircleTransform;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.Utilities.theme.ThemeTools;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.settings.Settings;

/**
 * Inflates custom_dialpad into itself and wires the keys in setup, so it must be constructed
 * before any other method touches the child views.
 */
public class DialPad extends LinearLayout {

    /**
     * Kept from the constructor and used to load key animations and to start the call activity.
     */
    private final Context mContext;
    /**
     * One entry per typed character, in typing order; each entry becomes one bracketed class in
     * the pattern built by doFilter. The paths that append a character also append one entry, and
     * the delete paths remove one of each, so the text and the list stay the same length.
     */
    private final ArrayList<String> filter = new ArrayList<>();

    /**
     * Created in setup. Runs the staggered row reveals in animateNumbers and the delayed reset of
     * isScrolling.
     */
    private Handler handler = null;
    private View view;

    /**
     * The four key rows, hidden and revealed one by one in animateNumbers.
     */
    private LinearLayout row1;
    private LinearLayout row2;
    private LinearLayout row3;
    private LinearLayout row4;

    /**
     * Receives the filter and action callbacks. Each call site checks for null, so events are
     * dropped until setOnDialPadListener is called.
     */
    private OnDialPadListener listener = null;

    private final String TAG = "Dialpad";

    /**
     * Long-press handler for the digit keys and the clear, launch and call keys.
     */
    private final View.OnLongClickListener keyboardListenerLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            // While disabled, a long press only reports onDialpadNeighbour and types nothing.
            if (!enabled) {
                if (listener != null)
                    listener.onDialpadNeighbour();
                return true;
            }
            // Long presses vibrate a quarter longer than short ones; a setting of 40 gives (int)
            // (40 * 1.25) = 50 ms.
            int vibration = Settings.getDialpadVibration();
            if (vibration > 0) {
                Utilities.vibrate((int) (vibration * 1.25));
            }

            final EditText kb_numbers = (EditText) findViewById(R.id.kbnumbers);
            switch (v.getId()) {

                // Keys one to nine dial the speed-dial slot whose number matches the key.
                case R.id.one:
                    Utilities.speedDial(getContext(), 1);
                    break;
                case R.id.two:
                    Utilities.speedDial(getContext(), 2);
                    break;
                case R.id.three:
                    Utilities.speedDial(getContext(), 3);
                    break;
                case R.id.four:
                    Utilities.speedDial(getContext(), 4);
                    break;
                case R.id.five:
                    Utilities.speedDial(getContext(), 5);
                    break;
                case R.id.six:
                    Utilities.speedDial(getContext(), 6);
                    break;
                case R.id.seven:
                    Utilities.speedDial(getContext(), 7);
                    break;
                case R.id.eight:
                    Utilities.speedDial(getContext(), 8);
                    break;
                case R.id.nine:
                    Utilities.speedDial(getContext(), 9);
                    break;
                case R.id.zero:
                    // Long-pressing zero types a plus sign. The escaped entry becomes "[\+]" in
                    // the pattern, which matches a literal plus.
                    kb_numbers.setText(kb_numbers.getText() + "+");
                    filter.add("\\+");
                    doFilter();
                    break;
                // A long press on clear hides the keyboard at once, whatever has been typed.
                case R.id.clear:
                    if (listener != null)
                        listener.onHideKeyboard();
                    break;
                case R.id.launch:
                    if (listener != null)
                        listener.onLaunchLong(kb_numbers.getText().toString());
                    break;
                case R.id.kbcall:
                    if (listener != null)
                        listener.onLongCall(kb_numbers.getText().toString());
                    break;
            }


            // Returning true consumes the long press, so the key's normal click handler does not
            // also run.
            return true;
        }
    };

    /**
     * Routes every short key press to clickButton.
     */
    private final View.OnClickListener keyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            clickButton(v);

        }
    };
    /**
     * Digit to lowercase letters for that key. Stays null until initTranslations runs; addToFilter
     * builds it on demand.
     */
    private HashMap<String, String> translations = null;

    /**
     * Calls clickButton only when a key goes down, not when it is released.
     */
    private DialpadKeyButton.OnPressedListener pressedListener = new DialpadKeyButton.OnPressedListener() {
        @Override
        public void onPressed(View v, boolean pressed) {
            if (pressed) {
                clickButton(v);
            }
        }
    };

    /**
     * Both constructors store the context before calling setup, because setup loads views and
     * animations through it.
     */
    public DialPad(Context context) {
        super(context);
        mContext = context;
        setup();

    }

    public DialPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }


    /**
     * Builds the digit-to-letters map used by addToFilter, then labels each key's letter line.
     * Runs at the end of setup, so the labels exist once the view is built.
     */
    public void initTranslations() {

        translations = new HashMap<>();
        // Each value is the key's T9 resource string followed by the letters from
        // Utilities.getTranslationLetters, both lowercased in the default locale. addToFilter puts
        // the digit itself in front.
        translations.put("0", getResources().getString(R.string.dialpad_0_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("0").toLowerCase(Locale.getDefault()));
        translations.put("1", getResources().getString(R.string.dialpad_1_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("1").toLowerCase(Locale.getDefault()));
        translations.put("2", getResources().getString(R.string.dialpad_2_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("2").toLowerCase(Locale.getDefault()));
        translations.put("3", getResources().getString(R.string.dialpad_3_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("3").toLowerCase(Locale.getDefault()));
        translations.put("4", getResources().getString(R.string.dialpad_4_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("4").toLowerCase(Locale.getDefault()));
        translations.put("5", getResources().getString(R.string.dialpad_5_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("5").toLowerCase(Locale.getDefault()));
        translations.put("6", getResources().getString(R.string.dialpad_6_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("6").toLowerCase(Locale.getDefault()));
        translations.put("7", getResources().getString(R.string.dialpad_7_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("7").toLowerCase(Locale.getDefault()));
        translations.put("8", getResources().getString(R.string.dialpad_8_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("8").toLowerCase(Locale.getDefault()));
        translations.put("9", getResources().getString(R.string.dialpad_9_t9).toLowerCase(Locale.getDefault()) + Utilities.getTranslationLetters("9").toLowerCase(Locale.getDefault()));

        // The map is already filled before this check, so filtering still works when the labels
        // cannot be found.
        ViewGroup dialroot = (ViewGroup) findViewById(R.id.dialroot);
        if (dialroot == null)
            return;

        String[] dialpadTranslations = getResources().getStringArray(R.array.dialpad);

        // Ordered from zero to nine, so position i matches digit i in both the string array and
        // getTranslationDialpad.
        int[] ids = new int[]{
                R.id.zeroletters,
                R.id.oneletters,
                R.id.twoletters,
                R.id.threeletters,
                R.id.fourletters,
                R.id.fiveletters,
                R.id.sixletters,
                R.id.sevenletters,
                R.id.eightletters,
                R.id.nineletters,
        };

        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            String t = Utilities.getTranslationDialpad("" + i);
            TextView textView = (TextView) dialroot.findViewById(id);
            // Each label shows the array entry for the digit, a space, and the extra letters from
            // getTranslationDialpad.
            textView.setText(dialpadTranslations[i] + " " + t);
        }


    }

    /**
     * Appends one character to the number field and one class body to filter, keeping both the
     * same length. It does not refresh; callers run doFilter afterwards.
     */
    private void addToFilter(final String s) {

        if (translations == null)
            initTranslations();

        // Fill in filter
        final EditText kb_numbers = (EditText) findViewById(R.id.kbnumbers);
        kb_numbers.setText(kb_numbers.getText() + s);
        // A digit becomes the digit plus its mapped letters. For "5", the entry is "5" followed by
        // translations.get("5"), which doFilter wraps as "[5…]".
        switch (s) {
            case "0":
                filter.add("0" + translations.get(s));
                break;
            case "1":
                filter.add("1" + translations.get(s));
                break;
            case "2":
                filter.add("2" + translations.get(s));
                break;
            case "3":
                filter.add("3" + translations.get(s));
                break;
            case "4":
                filter.add("4" + translations.get(s));
                break;
            case "5":
                filter.add("5" + translations.get(s));
                break;
            case "6":
                filter.add("6" + translations.get(s));
                break;
            case "7":
                filter.add("7" + translations.get(s));
                break;
            case "8":
                filter.add("8" + translations.get(s));
                break;
            case "9":
                filter.add("9" + translations.get(s));
                break;
            // Any other character, for example one from a pasted string, is added as it is, so it
            // must match itself inside a character class.
            default:
                filter.add("" + s);
                break;
        }

    }

    /**
     * Handles a short key press: digits add to the filter, clear deletes or hides, launch reports
     * the typed text, and call places a call.
     */
    private void clickButton(final View v) {
        // Disabled presses report onDialpadNeighbour and change nothing else.
        if (!enabled) {
            if (listener != null)
                listener.onDialpadNeighbour();
            return;
        }
        // Marks the press time; the fling handler ignores downward flings within 500 ms of it.
        lastclicked = System.currentTimeMillis();
        int vibration = Settings.getDialpadVibration();
        if (vibration > 0) {
            Utilities.vibrate(vibration);
        }

        // Before Lollipop, the pressed key also plays a press animation lasting 30 times the
        // animation factor; a factor of 10 gives 300 ms.
        if (Settings.getAnimationEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Animate for older devices
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.btnpress);
                animation.setDuration(Settings.getAnimationFactor() * 30);
                v.startAnimation(animation);

            }
        }

        final EditText kb_numbers = (EditText) findViewById(R.id.kbnumbers);
        String s;

        switch (v.getId()) {

            case R.id.one:
                addToFilter("1");
                break;

            case R.id.two:
                addToFilter("2");
                break;
            case R.id.three:
                addToFilter("3");
                break;
            case R.id.four:
                addToFilter("4");
                break;
            case R.id.five:
                addToFilter("5");
                break;
            case R.id.six:
                addToFilter("6");
                break;
            case R.id.seven:
                addToFilter("7");
                break;
            case R.id.eight:
                addToFilter("8");
                break;
            case R.id.nine:
                addToFilter("9");
                break;
            case R.id.zero:
                addToFilter("0");
                break;

            case R.id.clear:
                // With typed input, clear works as backspace by dropping the last character and
                // its filter entry together. With nothing typed, it asks the listener to hide the
                // keyboard.
                if (filter.size() > 0) {

                    s = kb_numbers.getText().toString();
                    kb_numbers.setText(s.substring(0, s.length() - 1));
                    filter.remove(filter.size() - 1);
                } else {
                    if (listener != null)
                        listener.onHideKeyboard();
                }
                break;
            case R.id.launch:
                if (listener != null)
                    listener.onLaunch(kb_numbers.getText().toString());
                break;
            case R.id.kbcall:
                if (ContextCompat.checkSelfPermission(App.get().getMain(),
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without CALL_PHONE the press only asks for it. No call is placed, so the user
                    // must press again once it is granted.
                    ActivityCompat.requestPermissions(App.get().getMain(), new String[]{Manifest.permission.CALL_PHONE}, Main.MY_PERMISSIONS_REQUEST_CALL_PHONE);
                } else {
                    // The number is trimmed and sent as a tel: URI with ACTION_CALL, which dials
                    // at once instead of opening a dialer.
                    s = "tel:" + kb_numbers.getText().toString().trim();
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(s));
                    mContext.startActivity(intent);
                }
                break;
        }
        // Each press ends with doFilter, which refreshes the clear key, the number row and the
        // pattern.
        if (v.getId() != R.id.clear && v.getId() != R.id.launch) {
            doFilter();
        } else {
            doFilter();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later key presses and must not keep it as
     * a snapshot.
     */
    public ArrayList<String> getFilter() {
        return filter;
    }

    /**
     * Public counterpart of the clear key's delete step. It expects at least one typed character,
     * and removes one character and one filter entry before refreshing.
     */
    public void backspace() {

        // Find the entry field
        final EditText kb_numbers = (EditText) findViewById(R.id.kbnumbers);
        // Take out the last character
        String s = kb_numbers.getText().toString();
        kb_numbers.setText(s.substring(0, s.length() - 1));
        // Remove from filter
        filter.remove(filter.size() - 1);

        // Update UI
        if (filter.size() == 0) {

            doFilter();

        } else {

            doFilter();

        }
    }

    /**
     * Shows the contact icon for speed-dial slots one to nine on the matching keys. Zero is not
     * included.
     */
    private void updateSpeedDial() {

        int[] keys = new int[]{R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

        for (int i : keys) {

            ViewGroup vg = (ViewGroup) view.findViewById(i);
            // Each key's first child is a group that holds the digit text and the icon; the loop
            // takes the last DialpadTextView and the last ImageView found there.
            ViewGroup vg2 = (ViewGroup) vg.getChildAt(0);

            ImageView iv = null;
            DialpadTextView tv = null;

            for (int ii = 0; ii < vg2.getChildCount(); ii++) {
                if (vg2.getChildAt(ii) instanceof DialpadTextView) {
                    tv = (DialpadTextView) vg2.getChildAt(ii);
                } else if (vg2.getChildAt(ii) instanceof ImageView) {
                    iv = (ImageView) vg2.getChildAt(ii);
                }
            }

            // Keys without both views are skipped; if only an icon view exists, it is blanked
            // first.
            if (iv == null || tv == null) {
                if (iv != null && tv == null) {
                    iv.setImageResource(R.drawable.transparent);
                }
                continue;
            }

            // Set image
            if (Settings.speedDialEnabled()) {

                // The key's digit text selects the speed-dial slot. A missing icon, or speed dial
                // being off, leaves a transparent image.
                String dial = tv.getText().toString();

                Uri image = Utilities.getSpeedDialIcon(dial);

                if (image != null) {
                    // Load
                    Picasso.with(getContext()).load(image).into(iv);
                } else {
                    // No icon
                    iv.setImageResource(R.drawable.transparent);
                }


            } else {
                // Not enabled
                iv.setImageResource(R.drawable.transparent);
            }

        }
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setOnDialPadListener(OnDialPadListener listener) {
        this.listener = listener;

    }

    /**
     * Order matters here: the layout is inflated first, then keys and the number field are wired,
     * the number row is hidden, and navbarinsert is found before checkNavBarPadding uses it.
     */
    private void setup() {

        handler = new Handler();

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as parent attaches the layout to this view and returns this view, so
        // later findViewById calls search the inflated keys.
        view = inflater.inflate(R.layout.custom_dialpad, this);

        row1 = (LinearLayout) findViewById(R.id.row1);
        row2 = (LinearLayout) findViewById(R.id.row2);
        row3 = (LinearLayout) findViewById(R.id.row3);
        row4 = (LinearLayout) findViewById(R.id.row4);

        int[] keys = new int[]{
                R.id.zero,
                R.id.one,
                R.id.two,
                R.id.three,
                R.id.four,
                R.id.five,
                R.id.six,
                R.id.seven,
                R.id.eight,
                R.id.nine,
                R.id.kbcall,
                R.id.launch,
                R.id.clear};

        // All thirteen keys share the same short and long handlers, which tell keys apart by view
        // id.
        for (int i : keys) {
            View key = view.findViewById(i);
            key.setOnClickListener(keyboardListener);
            key.setOnLongClickListener(keyboardListenerLong);
        }

        updateSpeedDial();

        // Long click to copy / paste
        EditText kb_numbers = (EditText) findViewById(R.id.kbnumbers);
        kb_numbers.setText("");
        // Long-pressing the number field opens a copy and paste menu. It offers copy and paste
        // when the clipboard holds a number and text is typed, only paste when the field is empty,
        // and only copy when the clipboard has no number.
        kb_numbers.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String[] sa;

                if (Utilities.hasNumberInClipboard()) {
                    if (((EditText) findViewById(R.id.kbnumbers)).getText().toString().length() > 0) {
                        sa = new String[]{getContext().getString(R.string.contact_dialog_copy), getContext().getString(R.string.contact_dialog_paste)};
                    } else {
                        sa = new String[]{getContext().getString(R.string.contact_dialog_paste)};
                    }
                } else {
                    sa = new String[]{getContext().getString(R.string.contact_dialog_copy)};
                }
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getContext(), Settings.getDialogTheme()).setItems(sa, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Checks the same conditions again at selection time to map the chosen
                        // index to an action. With both items shown, index 0 is copy.
                        if (Utilities.hasNumberInClipboard()) {
                            if (((EditText) findViewById(R.id.kbnumbers)).getText().toString().length() > 0) {
                                if (which == 0) {
                                    copy();
                                } else {
                                    paste();
                                }
                            } else {
                                paste();
                            }
                        } else {
                            copy();

                        }
                    }
                }).show();

                // Returning false leaves the long press unconsumed, so the field's own long-press
                // handling can still run.
                return false;
            }
        });

        // Hide number & backspace by default
        View kbNumberRoot = view.findViewById(R.id.kbnumberroot);
        // The number row stays hidden until the first character is typed; doFilter shows and hides
        // it after that.
        kbNumberRoot.setVisibility(View.GONE);

        navbarinsert = findViewById(R.id.navbarinsert);

        // Used by both onInterceptTouchEvent and onTouchEvent, so flings are seen whether they
        // start on a key or on the pad's background.
        gestureDetector = new GestureDetector(new GestureListener());

        checkNavBarPadding();

        initTranslations();

    }

    private GestureDetector gestureDetector;

    /**
     * Passes the event to the gesture detector for fling detection, then lets the default handling
     * decide the return value.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * When shown with an empty number field, it pastes a clipboard number unless that same text
     * was already recorded under "lastcopy". It also refreshes the speed-dial icons, and the nav
     * bar spacer is checked both when showing and when hiding.
     */
    public void setVisible(boolean b) {

        if (b) {

            if (Utilities.hasNumberInClipboard()) {
                EditText et = (EditText) findViewById(R.id.kbnumbers);
                if (et.getText().toString().length() == 0) {

                    // "empty" is only the default when nothing has been recorded yet, so the first
                    // clipboard number found is pasted.
                    String sClip = App.get().getSharedPreferences().getString("lastcopy", "empty");
                    String s = Utilities.pasteFromClipboard();
                    if (!sClip.equals(s)) {
                        paste();
                        // Records the pasted text so the same clipboard value is not pasted again
                        // the next time the pad opens.
                        App.get().getSharedPreferences().edit().putString("lastcopy", s).commit();
                    }
                }
            }
            updateSpeedDial();
        }

        checkNavBarPadding();

    }

    /**
     * Shows the spacer under the keys only when the navigation bar is translucent, so the bottom
     * row is not covered by it.
     */
    private void checkNavBarPadding() {
        if (Utilities.hasTranslucentNavBar()) {
            navbarinsert.setVisibility(View.VISIBLE);
        } else {
            navbarinsert.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the typed text and records it as "lastcopy", so setVisible will not paste the same
     * text back.
     */
    private void copy() {
        String s = ((EditText) findViewById(R.id.kbnumbers)).getText().toString();
        Utilities.copyToClipboard(s);
        Utilities.vibrate(50);
        Toast.makeText(getContext(), R.string.contact_dialog_copied, Toast.LENGTH_SHORT).show();
        App.get().getSharedPreferences().edit().putString("lastcopy", s).commit();
    }

    /**
     * Replaces the typed input with the clipboard text. The text and filter are cleared first,
     * then each character goes through addToFilter, so every character gets its own entry. An
     * empty clipboard changes nothing.
     */
    private void paste() {
        String s = Utilities.pasteFromClipboard();
        if (s.length() > 0) {
            EditText kbnumbers = ((EditText) findViewById(R.id.kbnumbers));
            kbnumbers.setText("");
            filter.clear();
            for (Character c : s.toCharArray()) {
                addToFilter(c + "");
            }
            Utilities.vibrate(50);
            Toast.makeText(getContext(), R.string.contact_dialog_pasted, Toast.LENGTH_SHORT).show();
            // Runs once after the whole string is added, not once per character.
            doFilter();
        }
    }

    /**
     * Empties the text and the filter together, then refreshes; the listener gets a null pattern.
     */
    public void clearFilter() {
        ((EditText) findViewById(R.id.kbnumbers)).setText("");
        filter.clear();
        doFilter();
    }

    /**
     * Spacer below the keys. Its visibility follows the nav bar setting, and colorDigits gives it
     * the pad background.
     */
    private View navbarinsert;


    /**
     * Brings the UI and the shared pattern in line with filter: it shows or hides the number row,
     * switches the clear key between back and hide, builds the regex, and reports it.
     */
    private void doFilter() {

        TextView tv = (TextView) findViewById(R.id.clear_tv);
        ImageView iv = (ImageView) findViewById(R.id.clear_iv);

        // Remembers the old label so the clear key fades in only when its text actually changes.
        final String sOldLabel = tv.getText().toString();

        String s;
        // With typed input, clear acts as back and shows a delete icon. With none, the number row
        // is hidden and clear shows hide with a down arrow.
        if (filter.size() > 0) {

            if (findViewById(R.id.kbnumberroot).getVisibility() != View.VISIBLE) {
                findViewById(R.id.kbnumberroot).setVisibility(View.VISIBLE);
            }
            tv.setText(R.string.back);
            iv.setImageResource(R.drawable.ic_dialpad_delete);

        } else {

            if (findViewById(R.id.kbnumberroot).getVisibility() != View.GONE) {
                findViewById(R.id.kbnumberroot).setVisibility(View.GONE);
            }
            tv.setText(R.string.hide);
            iv.setImageResource(R.drawable.ic_keyboard_arrow_down);

        }

        if (!sOldLabel.equals(tv.getText().toString())) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.abc_fade_in);
            // The fade lasts 10 times the animation factor; a factor of 10 gives 100 ms.
            animation.setDuration(Settings.getAnimationFactor() * 10);
            findViewById(R.id.clear).startAnimation(animation);
        }

        // Wraps each entry in brackets between ".*" anchors. Pressing 2 then 3 gives
        // ".*[2…][3…].*", where each bracket holds the digit and its letters, so the pattern
        // matches any text containing that sequence of keys.
        if (filter.size() > 0) {

            // Build regex for filter
            s = ".*";
            for (String x : filter) {
                s += "[" + x + "]";
            }
            s += ".*";

            // *** PERFORM FILTER ***
            Log.i("regex", s);
            Pattern p = Pattern.compile(s);
            // The compiled pattern is stored in App as well as passed to the listener; an empty
            // filter stores and sends null instead.
            App.get().setFilter(p);
            if (listener != null)
                listener.onFilter(((EditText) findViewById(R.id.kbnumbers)).getText().toString(), p);
            else
                Log.e("Dialpad","Listener is null! 1");

        } else {

            App.get().setFilter(null);
            if (listener != null)
                listener.onFilter(((EditText) findViewById(R.id.kbnumbers)).getText().toString(), null);
            else
                Log.e("Dialpad","Listener is null! 2");

        }

        // Once laid out, the current pad height is saved under "keyboardheight" on every refresh;
        // before layout the height is 0 and nothing is saved.
        if (getHeight() > 0) {
            App.get().getSharedPreferences().edit().putInt("keyboardheight", getHeight()).apply();
        }

    }

    /**
     * Hides all four rows, then reveals them from top to bottom. With an animation factor of 10,
     * they appear at 100, 200, 300 and 400 ms, and each slides in over 300 ms.
     */
    public void animateNumbers() {

        row1.setVisibility(View.INVISIBLE);
        row2.setVisibility(View.INVISIBLE);
        row3.setVisibility(View.INVISIBLE);
        row4.setVisibility(View.INVISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                row1.setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_in_bottom);
                animation.setDuration(Settings.getAnimationFactor() * 30);
                row1.startAnimation(animation);

            }
        }, Settings.getAnimationFactor() * 10);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                row2.setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_in_bottom);
                animation.setDuration(Settings.getAnimationFactor() * 30);
                row2.startAnimation(animation);

            }
        }, Settings.getAnimationFactor() * 20);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                row3.setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_in_bottom);
                animation.setDuration(Settings.getAnimationFactor() * 30);
                row3.startAnimation(animation);

            }
        }, Settings.getAnimationFactor() * 30);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                row4.setVisibility(View.VISIBLE);
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_in_bottom);
                animation.setDuration(Settings.getAnimationFactor() * 30);
                row4.startAnimation(animation);
            }
        }, Settings.getAnimationFactor() * 40);
    }

    /**
     * Package whose icon load is pending or has failed. A repeat call for that package skips
     * reloading; a successful load clears it so the next call loads again.
     */
    private String lastPkName = null;

    /**
     * Restyles the launch key for the best match: "more" or "no match" when there is none, "call"
     * for a contact, and "launch" with the item's icon otherwise.
     */
    public void setFirstItem(final LaunchItem li) {
        TextView tv = (TextView) findViewById(R.id.launch_tv);
        final ImageView iv = (ImageView) findViewById(R.id.launch_iv);

        if (tv == null)
            return;

        final String sOldLabel = tv.getText().toString();

        if (li == null) {
            lastPkName = null;
            // With no match, three or more typed entries show "more" and keep launch enabled; two
            // or fewer show "no match" and disable it.
            if (filter.size() > 2) { // More matches are possible
                tv.setText(R.string.more);
                iv.setImageResource(R.drawable.ic_more_horiz_24px);
                findViewById(R.id.launch).setEnabled(true);
            } else {
                tv.setText(R.string.nomatch);
                iv.setImageResource(R.drawable.ic_dnd_off_24px);
                findViewById(R.id.launch).setEnabled(false);

            }
        } else if (li instanceof ContactInfo) {
            // Contacts get a circular icon with a contact placeholder until it loads.
            lastPkName = null;
            tv.setText(R.string.call);
            findViewById(R.id.launch).setEnabled(true);
            Picasso.with(getContext()).load(li.getIconPath()).transform(new CircleTransform())
                    .placeholder(R.drawable.ic_contact)
                    .into(iv);

        } else {
            tv.setText(R.string.launch);

            if (li instanceof AppInfo) {
                final String pn = ((AppInfo) li).getPackageName();
                // Loads the app icon only when the package differs from the one in lastPkName.
                if (lastPkName == null || !lastPkName.equals(pn)) {
                    lastPkName = pn;
                    Picasso.with(getContext())
                            .load(li.getIconPath())
                            .into(iv, new Callback() {
                                @Override
                                public void onSuccess() {
                                    lastPkName = null;
                                }

                                // If the icon fails to load, ThemeTools.originalOneIcon is asked
                                // for another file path, and the file it returns is loaded into
                                // the same view. Errors from that load are caught and printed.
                                @Override
                                public void onError() {

                                    // Try to get original one icon
                                    ThemeTools.originalOneIcon(pn, new ThemeTools.OneThemeTaskListener() {
                                        @Override
                                        public void finished(String path) {
                                            Log.i("Dialpad", "App - originalOneIcon for " + pn + " returned path=" + path);
                                            if (path == null) {
                                                Log.wtf("Dialpad", "App - path is null!!" + pn);
                                            }
                                            try {
                                                File f = new File(path);
                                                Picasso.with(getContext())
                                                        .load(f)
                                                        .into(iv);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                }
                            });
                }
            } else {
                // Items that are neither contacts nor apps load their icon path every time,
                // without the package check.
                Picasso.with(getContext())
                        .load(li.getIconPath())
                        .into(iv);
            }

            findViewById(R.id.launch).setEnabled(true);
        }

        // Like the clear key, the launch key fades in only when its label text changes.
        if (!sOldLabel.equals(tv.getText().toString())) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.abc_fade_in);
            animation.setDuration(Settings.getAnimationFactor() * 10);
            findViewById(R.id.launch).startAnimation(animation);
        }

    }

    /**
     * Sets the pad background and number color for the dark or light theme, then colors every
     * digit label. It uses the custom color if that option is on, else the stored wallpaper color,
     * else the default dialpad text color.
     */
    public void colorDigits() {
        ViewGroup dialroot = (ViewGroup) findViewById(R.id.dialroot);
        if (dialroot == null)
            return;

        if (Settings.getThemeDark()) {
            dialroot.setBackgroundColor(Color.parseColor("#222222"));
            navbarinsert.setBackgroundColor(Color.parseColor("#222222"));
            ((EditText) findViewById(R.id.kbnumbers)).setTextColor(Color.parseColor("#fcfcfc"));
        } else {
            dialroot.setBackgroundColor(Color.parseColor("#fcfcfc"));
            navbarinsert.setBackgroundColor(Color.parseColor("#fcfcfc"));
            ((EditText) findViewById(R.id.kbnumbers)).setTextColor(Color.parseColor("#222222"));
        }

        if (Settings.getThemeCustomColor()) {
            // The custom color is read as a string with a default of "#FF0288d1". Only its red,
            // green and blue parts are used, so the digits are always fully opaque.
            int customColor = Color.parseColor(App.get().getSharedPreferences().getString("customcolor", "#FF0288d1"));
            // Drop the alpha channel of the custom color
            recurseIntoDialRoot(dialroot, Color.rgb(Color.red(customColor), Color.green(customColor), Color.blue(customColor)));
        } else if (Settings.getThemeGetWallpaperColors()) {
            // Falls back to colorPrimary when no wallpaper color has been stored under
            // "theme_primarycolor".
            int defaultColor = getResources().getColor(R.color.colorPrimary);
            recurseIntoDialRoot(dialroot, App.get().getSharedPreferences().getInt("theme_primarycolor", defaultColor));
        } else {
            recurseIntoDialRoot(dialroot, getResources().getColor(R.color.dialpad_primary_text_color));
        }
    }

    /**
     * Walks the view tree depth-first and sets the color on every DialpadTextView at any depth;
     * other leaf views are left unchanged.
     */
    private void recurseIntoDialRoot(ViewGroup vg, int color) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                recurseIntoDialRoot((ViewGroup) child, color);
            } else if (child instanceof DialpadTextView) {
                ((DialpadTextView) child).setTextColor(color);
            }
        }
    }

    /**
     * Callbacks from the pad. Text-carrying methods receive the number field's current text, and
     * onFilter's pattern is null when nothing is typed.
     */
    public interface OnDialPadListener {
        void onHideKeyboard();

        void onDialpadNeighbour();

        void onFilter(String filter, Pattern p);

        void onLaunch(String num);

        void onLongCall(String num);

        void onLaunchLong(String num);
    }

    /**
     * Time in milliseconds of the last enabled key press, set in clickButton.
     */
    private long lastclicked = 0;

    /**
     * Turns scrolls and flings on the pad into launcher navigation and tracks whether a scroll is
     * in progress.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // A scroll counts only beyond twice the slop sideways or 1.1 times the slop
            // vertically. Each qualifying scroll restarts the 300 ms timer, so isScrolling stays
            // true until 300 ms after the last one.
            if (Math.abs(distanceX) > Config.TOUCH_SCROLL_SLOP * 2 || Math.abs(distanceY) > Config.TOUCH_SCROLL_SLOP * 1.1) {
                isScrolling = true;
                handler.removeCallbacks(isScrollingRunnable);
                handler.postDelayed(isScrollingRunnable, 300);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Without both start and end events no direction can be measured, so the fling is not
            // consumed.
            if (e1 == null || e2 == null)
                return false;

            isScrolling = true;
            handler.removeCallbacks(isScrollingRunnable);
            handler.postDelayed(isScrollingRunnable, 300);

            Log.d("Dialpad", "onFling X velocity=" + velocityX + " offpathX=" + Math.abs(e1.getX() - e2.getX()) + " distanceX=" + (e1.getX() - e2.getX()));
            Log.d("Dialpad", "onFling Y velocity=" + velocityY + " offpathY=" + Math.abs(e1.getY() - e2.getY()) + " distanceY=" + (e1.getY() - e2.getY()));

            // Horizontal flings navigate only when the history position setting is nonzero. A
            // leftward fling (start x greater than end x) calls detectFlingRight, a rightward one
            // calls detectFlingLeft, and any exception from the activity is swallowed.
            if (Settings.getHistoryPosition() != 0
                    && (e1.getX() - e2.getX()) > Config.SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > Config.SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(e1.getY() - e2.getY()) < Config.SWIPE_MAX_OFF_PATH) {
                try {
                    App.get().getMain().detectFlingRight();
                } catch (Exception e) {
                }
                return true;

            } else if (Settings.getHistoryPosition() != 0
                    && (e2.getX() - e1.getX()) > Config.SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > Config.SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(e1.getY() - e2.getY()) < Config.SWIPE_MAX_OFF_PATH) {
                try {
                    App.get().getMain().detectFlingLeft();
                } catch (Exception e) {
                }
                return true;
            }
            // An upward fling is consumed with no action, allowing twice as much sideways drift as
            // the horizontal checks allow vertical drift.
            if ((e1.getY() - e2.getY()) > Config.SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > Config.SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(e1.getX() - e2.getX()) < Config.SWIPE_MAX_OFF_PATH * 1.5) {
                return true;

            } else if ((e2.getY() - e1.getY()) > (Config.SWIPE_MIN_DISTANCE * 1.2)
                    && Math.abs(velocityY) > (Config.SWIPE_THRESHOLD_VELOCITY * 1.5)
                    && Math.abs(e1.getX() - e2.getX()) < Config.SWIPE_MAX_OFF_PATH) {

                // Ignore a downward fling right after a key press
                if (lastclicked < System.currentTimeMillis() - 500){
                    try {
                        App.get().getMain().detectFlingDown(1);
                    } catch (Exception e) {
                    }
                }else{
                    Log.wtf("Dialpad","Want to fling away keyboard, but is typing.");
                }
                // A downward fling that meets the stricter limits (1.2 times the distance, 1.5
                // times the velocity) is consumed even when ignored during typing.
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Mirrors the view's enabled state. When false, key presses and long presses report
     * onDialpadNeighbour instead of typing.
     */
    private boolean enabled = true;

    /**
     * Stores the flag before delegating, because the key handlers read this field rather than
     * isEnabled().
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(enabled);
    }

    /**
     * Feeds every touch to the gesture detector before the keys see it. When the detector reports
     * a handled gesture, the rest of the touch stream goes to this view instead of the key under
     * the finger.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Blocks focus for all children, including the number field, so it cannot take input focus.
     */
    @Override
    public int getDescendantFocusability() {
        return FOCUS_BLOCK_DESCENDANTS;
    }

    /**
     * True from a qualifying scroll or fling until isScrollingRunnable runs 300 ms later.
     */
    private boolean isScrolling = false;
    private final Runnable isScrollingRunnable = new Runnable() {

        @Override
        public void run() {
            isScrolling = false;
        }
    };

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
        return super.dispatchTouchEvent( ev );
    }

}
