/*
 * Shows a card with the details and actions for one launcher item, which may be an app, a contact
 * or a shortcut. launch() hands the item over through a static field. onCreate fills in the title,
 * the detail line and the launch count, then wires each button according to the item's type. Most
 * actions change the item, write shared preferences or start a system intent, and then call
 * exit(). animateIn() and exit() choose either a circular reveal (via RevealRunnable and
 * HideAndFinishListener) or a slide-and-fade. Except when the animation factor is 0, the activity
 * finishes only when the closing animation ends.
 */
package se.dw.rocketlauncher.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.DialpadActivity;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.base.BaseActivity;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.ShortcutInfo;
import se.dw.rocketlauncher.persistance.FileHandler;
import se.dw.rocketlauncher.persistance.WidgetPersistance;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.CustomContactView;
import se.dw.rocketlauncher.views.LaunchItemView;
import se.dw.rocketlauncher.widgets.ItemInfo;
import se.dw.rocketlauncher.widgets.LauncherAppWidgetHost;
import se.dw.rocketlauncher.widgets.LauncherAppWidgetInfo;

public class DetailsActivity extends BaseActivity {
    /**
     * Static so launch() can pass the item to the new instance without intent extras. Every
     * instance shares it, and it lasts only as long as the process, so an instance created without
     * launch() finds it null and closes straight away.
     */
    private static LaunchItem launchitem;
    private LinearLayout widgetcontainer;
    private ScrollView scroller;
    private CustomContactView contactview;
    private Handler handler;

    /**
     * Shared by the info button, the title, the detail line and the icon. For an app it opens the
     * system app-details screen for its package. For a contact it views the contact by id. For
     * shortcuts and any other type it falls through and the click does nothing.
     */
    private final View.OnClickListener infolistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(launchitem instanceof AppInfo){
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse("package:" + ((AppInfo)launchitem).getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else if(launchitem instanceof ContactInfo){
                //start contact intent
                Intent intent =  new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(((ContactInfo)launchitem).id)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    };
    /**
     * Screen size in pixels, read in onCreate; height sets the cap on the scroller.
     */
    private int width = 0;
    private int height = 0;

    /**
     * The item must be stored before startActivity so that onCreate can read it. Using noanim for
     * both transitions leaves the card's own animateIn as the only visible entrance.
     */
    public static void launch(Activity activity, LaunchItem item){
        Intent launcherintent = new Intent(activity, DetailsActivity.class);
        launchitem = item;
        activity.startActivity(launcherintent);
        activity.overridePendingTransition(R.anim.noanim,R.anim.noanim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat and later the status and navigation bars become translucent, so the layout can
        // draw behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // With no item there is nothing to show. exit() closes the activity, and the return skips
        // all setup below.
        if(launchitem == null){
            exit();
            return;
        }
        handler = new Handler();
        // Started before the views are filled in; the reveal path posts its work to the card, so
        // it runs only after layout.
        animateIn();

        // Any tap that reaches the root view closes the card, the same as pressing back.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        ((LaunchItemView)findViewById(R.id.ad_icon)).setup(launchitem);
        ((TextView)findViewById(R.id.d_title)).setText(launchitem.getTitle());
        // The detail line depends on the type: the primary number for a contact, the package and
        // version for an app, the description for a shortcut.
        if(launchitem instanceof ContactInfo){
            String number = ((ContactInfo)launchitem).getPrimaryNumber();
            ((TextView)findViewById(R.id.d_details)).setText(number);
        }
        else if(launchitem instanceof AppInfo){
            try {
                // Flag 0 asks for no extra package data, since only versionName is used. The text
                // reads e.g. "com.example.app 2.1.0."
                PackageInfo info = getPackageManager().getPackageInfo(((AppInfo)launchitem).getPackageName(), 0);
                String details = ((AppInfo)launchitem).getPackageName()+" " + info.versionName + ".";
                ((TextView)findViewById(R.id.d_details)).setText(details);
            } catch (PackageManager.NameNotFoundException e) {
                try{
                    String details = "" + ((AppInfo)launchitem).getPackageName();
                    ((TextView)findViewById(R.id.d_details)).setText(details);
                }
                catch (Exception ex){

                }
            }
        }
        else if(launchitem instanceof ShortcutInfo){
            String description = ((ShortcutInfo)launchitem).getDescription();
            // Both null and the literal text "null" count as no description and show "Shortcut".
            if(description == null || description.equals("null")){
                ((TextView)findViewById(R.id.d_details)).setText("Shortcut");
            }
            else {
                ((TextView)findViewById(R.id.d_details)).setText(description);
            }
        }

        // With 12 clicks and 3 additional the line reads "<launchindex> 12. (+3)"; the bracketed
        // part is added only when the additional count is nonzero.
        String click_details = getString(R.string.launchindex)+" "+launchitem.getClickCount()+".";
        if(launchitem.getClickCountAdditional() != 0){
            click_details += " (+"+launchitem.getClickCountAdditional()+")";
        }
        ((TextView)findViewById(R.id.tvpopdet)).setText(click_details);


        //favourites
        if(launchitem.isFavourite()){
            ((Button)findViewById(R.id.btn_fav)).setText(getString(R.string.favourite_unset));
        }
        else{
            ((Button)findViewById(R.id.btn_fav)).setText(getString(R.string.favourite_set));
        }
        // The label is chosen above, but the button is hidden here in every case.
        findViewById(R.id.btn_fav).setVisibility(View.GONE);
        findViewById(R.id.btn_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourite flag on the shared item and closes.
                launchitem.setFavourite(!launchitem.isFavourite());
                exit();
            }
        });

        //hide
        if(launchitem.isHidden()){
            ((Button)findViewById(R.id.btn_hide)).setText(getString(R.string.grid_show));
        }
        else{
            ((Button)findViewById(R.id.btn_hide)).setText(getString(R.string.grid_hide));
        }
        findViewById(R.id.btn_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hiding asks for confirmation; showing the item again happens at once. Both
                // paths run the same steps: mark App.items with setNeedToSort, ask the main
                // activity to refreshGrid, then exit.
                if(!launchitem.isHidden()){
                    //confirm

                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this, Settings.getDialogTheme());
                    builder
                            .setTitle(getString(R.string.grid_hide)+"?")
                            .setMessage(R.string.areyousure)
                            .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    launchitem.setHidden(true);
                                    App.items.setNeedToSort();
                                    App.get().getMain().refreshGrid();
                                    exit();
                                }
                            })
                            .setNegativeButton(R.string.nocancel,null).show();
                }
                else{
                    launchitem.setHidden(false);
                    App.items.setNeedToSort();
                    App.get().getMain().refreshGrid();
                    exit();
                }
            }
        });

        // The button is hidden when speed dial is off, but its listener is still attached below.
        if(!Settings.speedDialEnabled()){
            findViewById(R.id.btn_speed).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_speed).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialpad asks for a slot number, and setResult receives it. Every preference
                // key below is built from that number.
                DialpadActivity.newInstance(DetailsActivity.this, new DialpadActivity.Dialpadlistener() {
                    @Override
                    public void setResult(final int num) {
                        // A contact offers a choice between opening the contact card and calling.
                        // An app is stored at once. For shortcuts and other types the callback
                        // writes nothing and the card stays open.
                        if(launchitem instanceof ContactInfo){
                            AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this, Settings.getDialogTheme());
                            builder
                                    .setItems(new CharSequence[]{getString(R.string.set_speeddial_contactcard), getString(R.string.set_speeddial_dial)}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Key layout for slot N: "speeddial-N" holds the kind,
                                            // "-info" the contact id, "-icon" the icon path,
                                            // "-name" the title, and "-type" the action. For
                                            // example, slot 3 writes speeddial-3, speeddial-3-info
                                            // and so on.
                                            SharedPreferences.Editor editor = App.get().getSharedPreferences().edit();
                                            editor.putString("speeddial-"+num, "contact");
                                            editor.putString("speeddial-"+num+"-info", ""+((ContactInfo)launchitem).id);
                                            editor.putString("speeddial-"+num+"-icon", ((ContactInfo)launchitem).getIconPath().toString());
                                            editor.putString("speeddial-"+num+"-name", ((ContactInfo)launchitem).getTitle());
                                            // which is the index into the two-item list: 0 is the
                                            // contact card and 1 is dial. Putting null for a
                                            // string is the same as removing the key, so the
                                            // contact-card choice leaves no type.
                                            if(which == 0){
                                                editor.putString("speeddial-"+num+"-type", null);
                                            }
                                            else if(which == 1){
                                                editor.putString("speeddial-"+num+"-type", "call");
                                            }
                                            else if(which == 2){
                                                editor.putString("speeddial-"+num+"-type", "text");
                                            }
                                            // commit writes synchronously, so the slot is saved
                                            // before the snackbar appears and the card closes.
                                            editor.commit();
                                            Utilities.showSnackbar(R.string.speeddialadded);
                                            App.get().getMain().hideKeyboard();
                                            exit();
                                        }
                                    }).show();
                        }
                        else if(launchitem instanceof AppInfo){
                            SharedPreferences.Editor editor = App.get().getSharedPreferences().edit();
                            editor.putString("speeddial-"+num,"application");
                            editor.putString("speeddial-"+num+"-info", ""+((AppInfo)launchitem).getPackageName());
                            editor.putString("speeddial-"+num+"-icon", ((AppInfo)launchitem).getIconPath().toString());
                            editor.putString("speeddial-"+num+"-name",((AppInfo)launchitem).getTitle());
                            // Apps have no type, so any type left from an earlier entry in this
                            // slot is removed.
                            editor.putString("speeddial-"+num+"-type",null);
                            editor.commit();
                            Utilities.showSnackbar(R.string.speeddialadded);
                            App.get().getMain().hideKeyboard();
                            exit();
                        }
                    }
                });
            }
        });
        // Resets the item's launch count through clearClickCount, which needs this activity as
        // context, and closes.
        findViewById(R.id.btn_reset_pop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchitem.clearClickCount(DetailsActivity.this);
                exit();
            }
        });
        findViewById(R.id.btn_info).setOnClickListener(infolistener);
        findViewById(R.id.d_title).setOnClickListener(infolistener);
        findViewById(R.id.d_details).setOnClickListener(infolistener);
        findViewById(R.id.ad_icon).setOnClickListener(infolistener);

        // Per-type buttons. Apps have no default number to unset but get uninstall, store and
        // share.
        if(launchitem instanceof AppInfo){
            findViewById(R.id.btn_unsetdef).setVisibility(View.GONE);
            findViewById(R.id.btn_uninstall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Uri packageUri = Uri.parse("package:" + ((AppInfo)launchitem).getPackageName());
                    // Asks the system to uninstall the package. The card closes without waiting
                    // for the outcome.
                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                    DetailsActivity.this.startActivity(uninstallIntent);
                    exit();
                }
            });

            findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = ((AppInfo)launchitem).getPackageName();
                    // Opens the app's Play Store page with ACTION_VIEW, so whichever store app or
                    // browser handles the link shows it.
                    String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                    Intent playstore = new Intent(Intent.ACTION_VIEW);
                    playstore.setData(Uri.parse(url));
                    DetailsActivity.this.startActivity(playstore);
                    exit();
                }
            });

            findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares the same store link as plain text through a chooser.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" +((AppInfo)launchitem).packageName);
                    sendIntent.setType("text/plain");
                    DetailsActivity.this.startActivity(Intent.createChooser(sendIntent, getString(R.string.share)+"..."));
                    exit();
                }
            });
        }
        else if(launchitem instanceof ContactInfo){
            // The unset-default button stays only while a default-number preference exists for
            // this contact id. Pressing it removes that key with apply, which writes
            // asynchronously.
            if(App.get().getSharedPreferences().contains("contactnumberdefault-"+((ContactInfo)launchitem).id)){
                findViewById(R.id.btn_unsetdef).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.get().getSharedPreferences().edit().remove("contactnumberdefault-"+((ContactInfo)launchitem).id).apply();
                        exit();
                    }
                });
            }
            else {
                findViewById(R.id.btn_unsetdef).setVisibility(View.GONE);
            }
            // Contacts cannot be uninstalled and have no store page.
            findViewById(R.id.btn_uninstall).setVisibility(View.GONE);
            findViewById(R.id.btn_play).setVisibility(View.GONE);

            findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The shared text is the title, then every phone number, then every email,
                    // each on its own line, e.g. "title\nnumber\nemail\n".
                    String send = launchitem.getTitle()+"\n";
                    for (String number:((ContactInfo)launchitem).phone) {
                        send += number+"\n";
                    }
                    for (String email:((ContactInfo)launchitem).email) {
                        send += email+"\n";
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, send);
                    sendIntent.setType("text/plain");
                    DetailsActivity.this.startActivity(Intent.createChooser(sendIntent, getString(R.string.send_to)));
                    exit();
                }
            });
        }
        else if(launchitem instanceof ShortcutInfo){
            ((Button)findViewById(R.id.btn_uninstall)).setText(R.string.menu_top_remove_drag);
            // For shortcuts the uninstall button is relabelled and instead deletes the shortcut
            // through FileHandler.
            findViewById(R.id.btn_uninstall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileHandler.deleteShortcut(launchitem);
                    exit();
                }
            });
            findViewById(R.id.btn_play).setVisibility(View.GONE);
            findViewById(R.id.btn_unsetdef).setVisibility(View.GONE);
            // The info button is hidden because infolistener has no case for shortcuts.
            findViewById(R.id.btn_info).setVisibility(View.GONE);
            findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares the data URI of the shortcut's intent as text. If the intent has no
                    // data, the concatenation yields the text "null".
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ""+((ShortcutInfo)launchitem).getIntent().getDataString());
                    sendIntent.setType("text/plain");
                    DetailsActivity.this.startActivity(Intent.createChooser(sendIntent, getString(R.string.share)+"..."));
                    exit();
                }
            });
        }

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        width = displaymetrics.widthPixels;
        height = displaymetrics.heightPixels;

        scroller = (ScrollView)findViewById(R.id.scroller);
        // Runs after every layout pass and caps the scroller at 22/30 of the screen height. The
        // division happens first: a 1920 px screen gives 64 * 22 = 1408 px. The zero check skips
        // passes before measuring. The new params cause another layout, but the height then equals
        // the cap rather than exceeding it, so it does not loop.
        scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(scroller.getHeight() > 0) {
                    if (scroller.getHeight() > (height / 30) * 22) {
                        findViewById(R.id.scroller).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (height / 30) * 22));
                    }
                }
            }
        });

        // Holds the widget host views that getAppWidget adds.
        widgetcontainer = (LinearLayout)findViewById(R.id.widgetcontainer);

        contactview = (CustomContactView)findViewById(R.id.contactview);
    }

    /**
     * The layout resource handed to BaseActivity for this screen.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_details;
    }



    /**
     * Shows one home-screen widget from the app's own package inside widgetcontainer. On a first
     * visit it creates and binds one and persists it. On later visits it re-creates the view from
     * the stored widget id.
     */
    private void getAppWidget(AppInfo info){
        ArrayList<ItemInfo> appwidgets = WidgetPersistance.getWidgets(info.getPackageName());
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final AppWidgetHost appWidgetHost = new LauncherAppWidgetHost(this, 2049);
        appWidgetHost.startListening();
        // No stored widget yet. The first installed provider whose package matches is used; if
        // none matches, nothing is shown.
        if(appwidgets.size() == 0){
            //not created, create
            List<AppWidgetProviderInfo> appWidgetProviders = appWidgetManager.getInstalledProviders();
            AppWidgetProviderInfo providerInfo = null;
            for (AppWidgetProviderInfo i:appWidgetProviders) {
                if(i.provider.getPackageName().equals(info.getPackageName())){
                    providerInfo = i;
                    break;
                }
            }

            if (providerInfo != null) {
                int appWidgetId = appWidgetHost.allocateAppWidgetId();
                // If binding is not allowed, nothing is added or saved, and the allocated id is
                // left unused.
                if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, providerInfo.provider)) {
                    AppWidgetHostView hostView = appWidgetHost.createView(getApplicationContext(), appWidgetId, providerInfo);
                    AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                    LauncherAppWidgetInfo launcherInfo = new LauncherAppWidgetInfo(appWidgetId);
                    launcherInfo.setHostView(hostView);
                    launcherInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);

                    // The local height shadows the screen-height field. minHeight comes from the
                    // provider info in pixels, and heights under 80 dp are raised to 80 dp.
                    int height = launcherInfo.getHostView().getAppWidgetInfo().minHeight;

                    //enforce a minimum height of 80dp
                    if(Utilities.pxToDp(height) < 80){
                        height = Utilities.dpToPx(80);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                    widgetcontainer.addView(launcherInfo.getHostView(), params);

                    // Persisted so that later visits take the else branch and reuse this id
                    // instead of allocating another.
                    appwidgets.add(launcherInfo);
                    WidgetPersistance.setWidgets(info.getPackageName(),appwidgets);


                }
            }
        }
        else{
            // Only the first stored widget is shown, and only if it is a LauncherAppWidgetInfo.
            ItemInfo item = appwidgets.get(0);

            if(item instanceof LauncherAppWidgetInfo) {
                LauncherAppWidgetInfo launcherInfo = (LauncherAppWidgetInfo)item;
                int appWidgetId = launcherInfo.appWidgetId;
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                launcherInfo.setHostView(appWidgetHost.createView(getApplicationContext(), appWidgetId, appWidgetInfo));
                launcherInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);
                // The tag links the host view back to its widget info.
                launcherInfo.getHostView().setTag(launcherInfo);

                int height = launcherInfo.getHostView().getAppWidgetInfo().minHeight;
                if(Utilities.pxToDp(height) < 80){
                    height = Utilities.dpToPx(80);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                widgetcontainer.addView(launcherInfo.getHostView(), params);

            }
        }
        appWidgetHost.startListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fades the window out as it leaves, in place of the default exit transition.
        overridePendingTransition(R.anim.noanim,R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit() so that the card animates out instead of vanishing.
        exit();
    }

    /**
     * With an animation factor of 0 the activity finishes at once. Otherwise it plays a closing
     * animation, and finish() is called only from that animation's end listener.
     */
    private void exit(){
        if(Settings.getAnimationFactor() == 0){
            finish();
            return;
        }
        final View root = findViewById(R.id.slideroot);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The card shrinks into its centre; an unattached card (no item) slides out below.
                if(Settings.lollipopAnimations() && root.isAttachedToWindow()) {
                    // The radius shrinks from max(width, height) to 0 around the card's own
                    // centre. This start radius is at least half the diagonal, so the circle
                    // covers the whole card; for 600x400 it is 600 against about 361.
                    Animator hide = ViewAnimationUtils.createCircularReveal(root, root.getWidth() / 2, root.getHeight() / 2, Math.max(root.getWidth(), root.getHeight()), 0);
                    // For example, a factor of 10 gives 350 ms.
                    hide.setDuration(Settings.getAnimationFactor() * 35);
                    hide.addListener(new HideAndFinishListener(this, root));
                    hide.start();
                    return;
                }
            }
            // The backdrop fade lasts factor * 20 against the slide's factor * 35, so the backdrop
            // is gone before the card. Setting it INVISIBLE at the end keeps it hidden, because a
            // view animation does not keep its end state.
            Animation fadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            fadeout.setDuration(Settings.getAnimationFactor() * 20);
            fadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.fadeinview).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            findViewById(R.id.fadeinview).startAnimation(fadeout);

            Animation b = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);
            b.setDuration(Settings.getAnimationFactor() * 35);
            findViewById(R.id.slideroot).startAnimation(b);
            b.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding the card before finish stops it from being drawn back at its start
                    // position once the slide stops.
                    root.setVisibility(View.INVISIBLE);
                    DetailsActivity.this.finish();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
    }

    /**
     * Entrance counterpart of exit(): a circular reveal on Lollipop when the setting is on,
     * otherwise a slide up from the bottom. The backdrop fades in with either.
     */
    private void animateIn(){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(Settings.lollipopAnimations()) {
                    // After layout: the reveal reads the card's bounds and needs it attached.
                    findViewById(R.id.slideroot).setVisibility(View.INVISIBLE);
                    findViewById(R.id.slideroot).post(new RevealRunnable(this));
                    return;
                }
            }
            // The slide-in lasts factor * 50, so a factor of 0 makes the card appear at once.
            Animation b = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
            b.setDuration(Settings.getAnimationFactor() * 50);
            findViewById(R.id.slideroot).startAnimation(b);

            Animation fadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            // The backdrop fade is fixed at 1000 ms whatever the animation factor. The view is set
            // VISIBLE at the end so it stays shown after the fade.
            fadein.setDuration(1000);
            fadein.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.fadeinview).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            findViewById(R.id.fadeinview).startAnimation(fadein);
        }
}
