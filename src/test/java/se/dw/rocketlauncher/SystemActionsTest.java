/*
 * Robolectric tests of the first-run wizard and of the system actions bound to the swipe-down
 * gesture. appsPage brings Main to pager item 0 with the keyboard hidden and clears recorded
 * starts. swipeDown then stores a gesture setting, triggers the fling and returns whatever
 * activity it started. Settings 1, 5 and 6 go through MyAccessibilityService as global actions, 2
 * and 3 start searches, and 4 starts AdminActivity.Controller, which locks the device through
 * device admin. The last test removes those rights and checks that each path asks for them first.
 */
package se.dw.rocketlauncher;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.activity.WizardActivity;
import se.dw.rocketlauncher.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run wizard and the home-screen gestures' system actions. */
@RunWith(RobolectricTestRunner.class)
public class SystemActionsTest {

    @After
    public void finishBackgroundWork() {
        // Home screens are closed and queued work is drained so that nothing leaks into the next
        // test.
        TestHost.finishBackgroundWork();
    }

    @Test
    public void wizardOpensOnTheFirstLaunchOnly() {
        Main first = TestHost.startHome();
        Intent wizard = shadowOf(first).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        // Building the wizard from the intent Main started runs it through create, start and
        // resume; its done button must finish it.
        WizardActivity shown = Robolectric.buildActivity(WizardActivity.class, wizard).setup().get();
        shown.findViewById(R.id.wizard_done).performClick();
        assertTrue(shown.isFinishing());

        // Recorded starts are cleared so the loop below sees only those made after the second
        // start.
        shadowOf(first).clearNextStartedActivities();
        // The second start runs in the same test, so whatever the first run stored is kept; the
        // loop drains every recorded start and requires that none is the wizard.
        Main second = TestHost.startHome();
        for (Intent started; (started = shadowOf(second).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("WizardActivity"));
        }
    }

    @Test
    public void eachGestureActionReachesItsTarget() {
        Main main = appsPage();
        ContentResolver resolver = main.getContentResolver();
        // The app's accessibility service is enabled and AdminActivity is made an active admin, so
        // every gesture acts at once instead of asking.
        android.provider.Settings.Secure.putInt(resolver, android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(main, MyAccessibilityService.class).flattenToString());
        shadowOf(main.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(main, AdminActivity.class));

        String[] actions = {"open_notifications", "open_recents", "open_quicksettings"};
        int[] global = {AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS};
        // The three arrays pair by index; for example, i = 1 sets gesture 5, expects the service
        // action "open_recents" and GLOBAL_ACTION_RECENTS.
        int[] gestures = {1, 5, 6};
        for (int i = 0; i < gestures.length; i++) {
            swipeDown(main, gestures[i]);
            Intent service = shadowOf(main).getNextStartedService();
            assertEquals(actions[i], service.getAction());
            // The recorded service intent is delivered to a new service, which must perform
            // exactly that one global action.
            MyAccessibilityService started = Robolectric.buildService(MyAccessibilityService.class, service).create().startCommand(0, 1).get();
            assertEquals(Collections.singletonList(global[i]), shadowOf(started).getGlobalActionsPerformed());
        }
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity", swipeDown(main, 2).getComponent().getClassName());
        assertEquals(Intent.ACTION_WEB_SEARCH, swipeDown(main, 3).getAction());

        // The Controller is run with the intent gesture 4 started; with admin active it must lock
        // the keyguard and finish.
        Activity controller = Robolectric.buildActivity(AdminActivity.Controller.class, swipeDown(main, 4)).setup().get();
        assertTrue(main.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(controller.isFinishing());
    }

    @Test
    public void withoutAccessibilityOrAdminRightsTheGesturesAskForThem() {
        Main main = appsPage();
        // Without accessibility rights, gesture 6 starts no service and shows a dialog instead.
        swipeDown(main, 6);
        assertNull(shadowOf(main).getNextStartedService());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that whatever the click posted runs and the settings activity
        // start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Without admin rights, the Controller asks for AdminActivity to be added as device admin
        // and does not lock yet.
        ActivityController<AdminActivity.Controller> lock = Robolectric.buildActivity(AdminActivity.Controller.class, swipeDown(main, 4)).setup();
        ShadowActivity.IntentForResult ask = shadowOf(lock.get()).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        ComponentName admin = ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(AdminActivity.class.getName(), admin.getClassName());
        KeyguardManager keyguard = main.getSystemService(KeyguardManager.class);
        assertFalse(keyguard.isKeyguardLocked());

        // The admin is made active before the result arrives, as a real grant would be, and
        // RESULT_OK must then lock the device and finish the Controller.
        shadowOf(lock.get().getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(lock.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(lock.get().isFinishing());
    }

    /** The home screen on its apps page with the dialpad down, where a swipe down runs the gesture. */
    private static Main appsPage() {
        Main main = TestHost.startHome();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
        main.hideKeyboard();
        TestHost.settle();
        // Starts made at launch, such as the wizard's, are dropped so that swipeDown returns only
        // the gesture's own start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Sets the one-finger swipe-down action, swipes and returns the activity it started, if any. */
    private static Intent swipeDown(Main main, int action) {
        Settings.setGestureDown(action);
        main.detectFlingDown(1);
        TestHost.settle();
        // The result is null when the action started a service or showed a dialog instead of an
        // activity.
        return shadowOf(main).getNextStartedActivity();
    }
}
